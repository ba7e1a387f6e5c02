-- The billing script, run by LuaHost for BService: it speaks the market billing protocol through
-- LuaHost's messages. Messages in: 101 package, 102 account, 103 install id, 70001 a frame, 10001
-- a buy, 20001 a response, 30001 a billing broadcast, 40001 its extras, 50001 and 1501 the stored
-- state. Messages out: see LuaHost.runStep.
local cmd = require("cmd")

function json(base)
  return '{"P":[],"ANIM":{},"START_STATES":[]}'
end

-- The extras each billing broadcast carries (type 1 string, 2 int, 3 long).
local EXTRAS = {
  ["com.android.vending.billing.RESPONSE_CODE"] = '["request_id",3,"response_code",2]',
  ["com.android.vending.billing.IN_APP_NOTIFY"] = '["notification_id",1]',
  ["com.android.vending.billing.PURCHASE_STATE_CHANGED"] = '["inapp_signed_data",1,"inapp_signature",1]',
}

local package = ""

local function quote(text)
  return '"' .. text:gsub('[\\"]', '\\%0') .. '"'
end

function frame(f)
  f.paths[1] = -1000
  local out = f.out
  for _, m in ipairs(cmd.messages(f.scene)) do
    local id = m[2]
    if m[1] == 101 then
      package = m.text
    elseif m[1] == 10001 then
      -- a buy of the product in ["package","product"]: a purchase request with the response's keys
      local product = m.text:match(',"(.*)"%]$')
      cmd.send(out, 0, 10001, {id})
      cmd.send(out, 0, 10003, {id}, '["BILLING_REQUEST","REQUEST_PURCHASE","PACKAGE_NAME",' .. quote(package) .. ',"ITEM_ID",' .. quote(product) .. ']')
      cmd.send(out, 0, 10004, {id}, '["API_VERSION",1]')
      cmd.send(out, 0, 10011, nil, '[4,"RESPONSE_CODE",5,"REQUEST_ID"]')
      cmd.send(out, 0, 10002, {id})
    elseif m[1] == 20001 and m[3] == 0 then
      -- the market took the request: its purchase screen is started
      cmd.send(out, 0, 10009, {id}, "PURCHASE_INTENT")
    elseif m[1] == 30001 then
      cmd.send(out, 0, 10012, {id}, EXTRAS[m.text] or "[]")
      cmd.send(out, 0, 10007)
    elseif m[1] == 40001 then
      -- the broadcast's extras are the billing state (slot 1), stored and read back
      cmd.send(out, 0, 1701, {1}, "[" .. quote(m.text) .. ',"billing_stored"]')
      cmd.send(out, 0, 1703, {1})
      cmd.send(out, 0, 10007)
    elseif m[1] == 1501 and m.text ~= "" then
      -- the scripts are asked to read the billing state again
      cmd.send(out, 0, 10013)
    end
  end
end
