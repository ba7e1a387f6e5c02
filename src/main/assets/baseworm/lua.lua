-- The default wallpaper's worm.
require("cmd").plain()

function set_base_worm_other_sett_temp(settings, index, live) end
