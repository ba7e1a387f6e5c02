-- Shown in place of a pack that could not be downloaded or run.
require("cmd").plain()

function set_base_error(settings, index, live) end
function set_base_error2(settings, index, live) end
function set_base_fish_error2(settings, index, live) end
