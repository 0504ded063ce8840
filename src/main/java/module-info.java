/**
 * Open module permits deep reflection on all its packages and exports two upgrader packages.
 */
open module nama.upgrader {
	
	requires java.desktop;
	requires java.management;
	requires java.prefs;
	requires json.simple;
	exports com.alrito.upgrader;
	exports com.alrito.pos.upgrader;

}
