-- The default wallpaper's worm.
local cmd = require("cmd")

function json(base)
  return cmd.image()
end

function set_base_worm_other_sett_temp(settings, index, live) end

function frame(f)
  cmd.draw(f, 0, 0)
  cmd.ripple(f, 2)
end
