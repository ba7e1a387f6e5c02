-- The overlay over a wallpaper whose catalogue value is 1.
require("cmd").plain()

function set_base_fish_error3(settings, index, live) end
