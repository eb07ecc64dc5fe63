/*
 * Keeps a process-wide registry of PlayControll objects keyed by integer id; adding an existing id
 * replaces its entry, and getPlayer returns null for unknown ids.
 */
package com.valvano.video;

import com.valvano.video.model.PlayControll;

import java.util.HashMap;

public class Players {
    private static final HashMap<Integer, PlayControll> VideoPlayers = new HashMap<>();

    public static void addPlayer(int id, PlayControll videoPlayer) {
        VideoPlayers.put(id, videoPlayer);
    }

    public static void removePlayer(int id) {
        VideoPlayers.remove(id);
    }

    public static PlayControll getPlayer(int pos) {
        return VideoPlayers.get(pos);
    }

}
