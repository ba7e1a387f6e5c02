-- Shown in place of a pack that could not be downloaded or run.
local cmd = require("cmd")

function json(base)
  return cmd.image()
end

function set_base_error(settings, index, live) end
function set_base_error2(settings, index, live) end
function set_base_fish_error2(settings, index, live) end

function frame(f)
  cmd.draw(f, 0, 0)
  cmd.ripple(f, 2)
end
