/*
 * Entry point that passes the command-line arguments straight to POSUpgrader.upgrade.
 */
package com.alrito.pos.upgrader;

public class POSUpgraderMain {

	public static void main(String[] args) {
		POSUpgrader.upgrade(args);
	}

}
