package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player, the host engine these machines lack. UnitySendMessage prints each
 * message and keeps it in messages as "method: message", where the start example and the tests
 * read what reached the game.
 */
public class UnityPlayer {

	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(method + ": " + message);
		System.out.println("Unity " + gameObject + "." + method + ": " + message);
	}
}
