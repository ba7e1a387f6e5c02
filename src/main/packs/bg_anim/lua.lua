-- The preview's animated background.
require("cmd").plain()
