-- Run it: mvn -q test -Dtest=CoronaLauncher -Dmain.lua=examples/main.lua
local notifications = require "plugin.cydenia.notifications"
print("schedule", notifications.schedule(60, "Your bubbles are ready###Come back and play", 1, "game"))
