-- The preview's animated background.
local cmd = require("cmd")

function json(base)
  return cmd.image()
end

function frame(f)
  cmd.draw(f, 0, 0)
  cmd.ripple(f, 2)
end
