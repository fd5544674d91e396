#!/bin/sh
# Aktualisierung unter macOS: startet den Installer aus dem eingehängten Abbild (hdiutil mount) für den Benutzer $1.
set -e
volume=$(ls -d /Volumes/NorriviaAuthenticator* 2>/dev/null | head -n 1)
[ -n "$volume" ] || { echo "Kein eingehängtes Installationsabbild gefunden" >&2; exit 1; }
installer=$(ls -d "$volume"/*.app 2>/dev/null | head -n 1)
[ -n "$installer" ] || { echo "Kein Installer im Abbild $volume" >&2; exit 1; }
open -W "$installer" --args -q -VupdateInitEA\$Boolean=TRUE
echo "Installation für Benutzer $1 abgeschlossen"
