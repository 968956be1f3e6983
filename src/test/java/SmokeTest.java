import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest extends GameDriver {
	@Test
	public void smoke() throws Exception {
		press(SELECT);
		System.out.println("menu " + top().title + " sel " + top().getSelected());
		newGame();
		System.out.println("map " + screen.map.mapName + " at " + screen.player.positionX + "," + screen.player.positionY + " npcs " + screen.npcs.size() + " effects " + screen.effects.size());
		walk(UP, 4);
		System.out.println("at " + screen.player.positionX + "," + screen.player.positionY + " tag " + screen.player.tag);
		press(SELECT);
		Thread.sleep(300);
		System.out.println("dialog " + field("dialogText") + " top " + (top() == null ? null : top().title));
	}
}
