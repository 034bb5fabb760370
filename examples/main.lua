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

-- add -Daccount=player@example.com to the start to choose an account in Play services' chooser
local gpgs = require "plugin.cydenia.gpgs"
Runtime:addEventListener("gpgs_event", function(event)
  print("gpgs_event", event.action, event.status, event.mode, event.info)
  if event.action == "sign_in" and event.status == "success" then
    gpgs.snapshots_save{filename = "slot1", create = true, contents = "level=7", listener = function(saved)
      gpgs.snapshots_open{filename = "slot1", listener = function(opened)
        print("saved game", opened.status, opened.data and opened.data.contents)
      end}
    end}
  end
end)
print("gpgs init", gpgs.init{})
gpgs.sign_in{}
