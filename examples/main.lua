-- Run it: mvn -q test -Dtest=CoronaLauncher -Dmain.lua=examples/main.lua
local notifications = require "plugin.cydenia.notifications"
print("schedule", notifications.schedule(60, "Your bubbles are ready###Come back and play", 1, "game"))

Runtime:addEventListener("ChartboostEvent", function(event)
  print("ChartboostEvent", event.status)
  if event.status == "loaded" then Chartboost("show") end
end)
Chartboost("init", "app id", "app signature")
Chartboost("load")

Runtime:addEventListener("FyberEvent", function(event)
  print("FyberEvent", event.type, event.status)
end)
Fyber("init", "app id", "security token")
Fyber("load_video")
Fyber("create_banner", "bottom")

local mobvista = require "plugin.cydenia.lib_ads.mobvista"
Runtime:addEventListener("MobvistaEvent", function(event)
  print("MobvistaEvent", event.type, event.status, event.info)
  if event.type == "rewardedVideo" and event.status == "loaded" then mobvista.show_video("coins") end
end)
mobvista.init("app id", "api key", true, true)
mobvista.load_video("unit id")
