-- The default wallpaper's tree; a drag also sways it (command 2).
local cmd = require("cmd")

function json(base)
  return cmd.image(4)
end

function set_tree_bg(settings, index, live) end

function frame(f)
  cmd.draw(f, 0, 0)
  cmd.ripple(f, 2)
  if f.scene[9] > 0 then cmd.send(f.out, 0, 2, {f.scene[13] - f.scene[11], 1, 0.5, 20}) end
end
