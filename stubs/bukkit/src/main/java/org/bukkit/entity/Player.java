// Stand-in for the Bukkit server API: a player, whose messages print as "[NAME] message".
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

	public Player(String name) {
		super(name);
	}

	@Override
	public void sendMessage(String message) {
		for (String line : message.split("\n", -1)) {
			System.out.println("[" + getName() + "] " + line);
		}
	}
}
