-- The preview's menu. An imported pack's description (message 601) is its catalogue entry: it is
-- added (501) and switched to (201).
local cmd = require("cmd")

cmd.plain(function(f)
  for _, m in ipairs(cmd.messages(f.scene)) do
    if m[1] == 601 then
      local id = tonumber(m.text:match("^%s*%[%s*%[%s*%[%s*[-%d.]+%s*,%s*(-?%d+)"))
      cmd.send(f.out, 0, 501, nil, m.text)
      if id then cmd.send(f.out, 0, 201, {-1, id, 0, 0}) end
    end
  end
end)
