/** Ways through the game's forms, key by key. */
final class Menus {

	/** From the first start's language list to the main menu. */
	static void toMainMenu(int language, boolean sound) throws Exception {
		Phone.waitForForm(0);
		// language is the entry's index in form 0's list.
		for (int i = 0; i < language; i++)
			Phone.pressOn(0, Phone.DOWN);
		Phone.pressOn(0, Phone.FIRE);
		// Form 1 asks about sound: LEFT_SOFT turns it on, and RIGHT_SOFT leaves it off.
		Phone.pressOn(1, sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
		Phone.pressOn(2, Phone.FIRE);
		Phone.waitForForm(5);
	}

	/** Moves the focus down `down` entries on form and chooses the entry. */
	static void choose(int form, int down) throws Exception {
		for (int i = 0; i < down; i++)
			Phone.pressOn(form, Phone.DOWN);
		Phone.pressOn(form, Phone.FIRE);
	}
}
