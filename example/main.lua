-- A short Corona program using both plug-ins and printing every event.
local midi = require "calberix.mididriver"
local files = require "plugin.cnkFileManager"

-- Prints an event's fields, sorted by name.
local function printEvent(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print("[app] " .. table.concat(fields, " "))
end

midi.init(function(event)
    print("[app] midi " .. event.result)
    if event.result:find('"key":"onMidiOutputDeviceAttached"', 1, true) then
        print("[app] PlayNote returned " .. midi.PlayNote{cable = 0, channel = 0, note = 60, velocity = 100})
        print("[app] StopNote returned " .. midi.StopNote{cable = 0, channel = 0, note = 60, velocity = 0})
    end
end)
midi.Start()
print("[app] isStart " .. midi.isStart())

files.getExternalPath{mainFolder = "DIRECTORY_DOCUMENTS", subFolder = "example/notes", listener = printEvent}

local file = io.open(system.pathForFile("hello.txt", system.DocumentsDirectory), "w")
file:write("Hello from the example\n")
file:close()
files.shareFile{
    message = "Listen to this",
    url = "https://example.com/song",
    file = {{filename = "hello.txt", baseDir = system.DocumentsDirectory}},
    listener = printEvent,
}
