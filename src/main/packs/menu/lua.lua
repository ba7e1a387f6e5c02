-- The preview's menu. An imported pack's description (message 601) is its catalogue entry: it is
-- added (501) and switched to (201). A tap (pointer 0 down, then up) that ends on the bar, rows
-- 24..39 of the image's 64 (y from -0.25 to 0.25), sets the shown wallpaper (247).
local cmd = require("cmd")

cmd.plain(function(f)
  local s = f.scene
  if s[9] == -1 and s[10] ~= -1 and math.abs(s[16]) < 0.25 then cmd.send(f.out, 0, 247) end
  for _, m in ipairs(cmd.messages(f.scene)) do
    if m[1] == 601 then
      local id = tonumber(m.text:match("^%s*%[%s*%[%s*%[%s*[-%d.]+%s*,%s*(-?%d+)"))
      cmd.send(f.out, 0, 501, nil, m.text)
      if id then cmd.send(f.out, 0, 201, {-1, id, 0, 0}) end
    end
  end
end)
