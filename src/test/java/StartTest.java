import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	/** Job 1: the host starts kengo2_p3; logos, title images and com.txt load, the title menu shows. */
	@Test
	public void startReachesTheTitle() throws Exception {
		Game.start();
		assertEquals(1, Game.i("phase"));
		assertEquals(123, ((String[]) Game.get("dialogLines")).length);
		for (Object image : (Object[]) Game.get("titleImages")) {
			assertNotNull(image);
		}
		assertEquals(0, Game.i("choiceResult", 0));
	}
}
