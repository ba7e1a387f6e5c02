-- The script side of the float buffers Java shares with the scripts (Java index i is Lua index
-- i + 1), for every pack: local cmd = require("cmd").
local cmd = {}

-- The records Java sent this frame from index 256 on, each {number, values..., text = ...}.
function cmd.messages(buf)
  local list, pos = {}, 258
  while buf[pos] > 0 do
    local head, m = buf[pos], {}
    if head >= 10000 then
      local count, bytes = buf[pos + 1], {}
      for i = 1, count do m[i] = buf[pos + 1 + i] end
      local s = pos + 2 + count
      while buf[s] ~= 0 do bytes[#bytes + 1] = string.char(buf[s]); s = s + 1 end
      m.text = table.concat(bytes)
      pos = pos + head - 9999
    else
      for i = 1, head do m[i] = buf[pos + i] end
      pos = pos + head + 1
    end
    list[#list + 1] = m
  end
  return list
end

-- Appends a command record [length, target, command, args..., text bytes, 0] to out; out's
-- index 0 keeps where the next record goes.
function cmd.send(out, target, command, args, text)
  local p, vals = out[1] > 0 and out[1] or 1, {target, command}
  for _, v in ipairs(args or {}) do vals[#vals + 1] = v end
  if text then
    for i = 1, #text do vals[#vals + 1] = text:byte(i) end
    vals[#vals + 1] = 0
  end
  out[p + 1] = #vals
  for i, v in ipairs(vals) do out[p + 1 + i] = v end
  out[p + #vals + 2] = 0
  out[1] = p + #vals + 1
end

-- The description of one layer showing a whole 64x64 image, with distortion stream xdistort.
function cmd.image(xdistort)
  return '{"AW":64,"AH":64,"VSX":8,"VSY":8,"XDISTORT":' .. (xdistort or 0) ..
    ',"P":[[[0,0,64,64,0,0]]],"ANIM":{"idle2idle":{}},"START_STATES":["idle2idle","idle"]}'
end

-- Draws layer (from 0) with its cell frame over the screen, with no path requests.
function cmd.draw(f, layer, frame)
  local i, m = layer + 1, layer * 16
  f.order[i] = layer
  f.cell[i] = cells[i][frame + 1]
  f.flags[i] = 63 * 256
  f.color[i] = 2139062143
  f.kind[i] = 0
  for k = 1, 16 do f.matrix[m + k] = 0 end
  f.matrix[m + 1], f.matrix[m + 6], f.matrix[m + 11], f.matrix[m + 16] = 4, 4, 1, 1
  f.paths[1] = -1000
end

-- While pointer 0 is down (scene 8..16), a ripple (command 0) along its last move.
local lastX, lastY
function cmd.ripple(f, strength)
  local s = f.scene
  if s[9] > 0 then
    cmd.send(f.out, 0, 0, {lastX or s[13], lastY or s[14], 0, 0, s[13], s[14], strength, 0})
    lastX, lastY = s[13], s[14]
  else
    lastX, lastY = nil, nil
  end
end

-- Makes the script a plain one: its image as one layer over the screen, rippled by touches, and
-- more(f), if given, each frame.
function cmd.plain(more)
  function json(base)
    return cmd.image()
  end

  function frame(f)
    cmd.draw(f, 0, 0)
    cmd.ripple(f, 2)
    if more then more(f) end
  end
end

return cmd
