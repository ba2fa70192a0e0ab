package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void startScreensLeadToTheMainMenu() throws Exception {
        Game.startToMenu();
        String[] items = new String[GameScreen.menuList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = GameScreen.menuList.getString(i);
        }
        assertEquals(Arrays.asList(GameEngine.menuText[61], GameEngine.menuText[65], GameEngine.menuText[15],
                GameEngine.menuText[29], GameEngine.menuText[60]), Arrays.asList(items));
    }
}
