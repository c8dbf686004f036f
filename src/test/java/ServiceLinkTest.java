/*
 * Every emulator message text is collected, so the test can find the address the game hands to the
 * platform once option 8 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** A title option that hands a service address to the phone, which ends the game. */
public class ServiceLinkTest {
	@Test
	public void serviceOptionHandsItsAddressToThePlatformAndEnds() throws Exception {
		StringBuffer shown = new StringBuffer();
		Message.addListener((level, title, text, cause) -> shown.append(text));
		Emulator.start();
		Emulator.waitFor("the music prompt", () -> (Integer) Emulator.field(SplashScreen.class, SplashScreen.getInstance(), "stage") == 2);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the title menu", () -> TitleTest.screen() == TitleTest.title);
		TitleTest.choose(8);
		Emulator.waitFor("the MIDlet destroyed", () -> Midlet.instance == null);
		// This runs after the destroy wait and polls until the collected text contains extraCodeA;
		// that value is checked last.
		Emulator.waitFor("the platform request", () -> shown.indexOf(PurchaseMenu.extraCodeA) >= 0);
		assertEquals("http://localhost/", PurchaseMenu.extraCodeA);
	}
}
