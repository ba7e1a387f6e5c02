-- The overlay over a wallpaper whose catalogue value is 1.
local cmd = require("cmd")

function json(base)
  return cmd.image()
end

function set_base_fish_error3(settings, index, live) end

function frame(f)
  cmd.draw(f, 0, 0)
end
