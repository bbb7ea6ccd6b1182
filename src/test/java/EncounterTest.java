/*
 * Plays bonus encounters by reading the minigames' private state through reflection and pressing
 * the key a correct (or wrong) player would. The tests then check the outcome, the stats awarded,
 * the choice list, pause and resume, and the opening text box. enter reaches an encounter on stage
 * 0; play advances it by one frame or one key press; playToTheEnd repeats play until the encounter
 * state (-43) ends.
 */
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncounterTest {
    /**
     * Looks up the field on the object's own runtime class only (getDeclaredField), so fields
     * declared in a superclass are not found; any failure becomes an IllegalStateException.
     */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls LevelScreen's private routeIndexOf for a start index and returns the goal that route
     * leads to.
     */
    static int route(LevelScreen screen, int start) {
        try {
            java.lang.reflect.Method m = LevelScreen.class.getDeclaredMethod("routeIndexOf", int.class);
            m.setAccessible(true);
            return ((Number) m.invoke(screen, start)).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Bonus mode, player 1 (side B, script 8720), stage 0 at this difficulty: the shortest way into an encounter.
    static GameMain enter(int difficulty) {
        // Stage 0 bits equal the difficulty, so unlocking 0..difficulty opens every line up to the
        // wanted one.
        int[] unlocked = new int[difficulty + 1];
        for (int i = 0; i <= difficulty; i++) {
            unlocked[i] = i;
        }
        GameMain gm = GameDriver.openBonus(unlocked);
        // Fire on the hub opens the stage select; each down press then moves one difficulty.
        GameDriver.key(-5);
        GameDriver.frames(3);
        for (int i = 0; i < difficulty; i++) {
            GameDriver.key(-2);
        }
        GameDriver.key(-5);
        GameDriver.until(-43, 100);
        return gm;
    }

    // Plays one frame of the encounter as a player who answers every minigame right (or wrong).
    static void play(GameMain gm, boolean right) {
        int key = -5;
        // The battle scene is answering while its stage is -50; the keys '1' to '4' (49 to 52)
        // pick answer slots 0 to 3.
        if (((Byte) get(gm.battleScene, "stage")).byteValue() == -50) {
            int answer = ((Byte) get(gm.battleScene, "answerSlot")).byteValue();
            // A wrong answer takes the next slot, wrapping round: answer 3 gives (3 + 1) & 3 = 0,
            // key 49.
            key = 49 + (right ? answer : (answer + 1) & 3);
        } else if (((Byte) get(gm.levelScreen, "stage")).byteValue() == -10) {
            // The start whose route ends at goal 1 is the right one.
            int start = 0;
            // Tries starts from 0 upward until one whose route does, or does not, end at goal 1.
            while ((route(gm.levelScreen, start) == 1) != right) {
                start++;
            }
            key = 49 + start;
        } else if (((Byte) get(gm.dial, "stage")).byteValue() == -10) {
            // The dial angle divided by 90000 gives a quarter index, for example 185000 / 90000 =
            // 2. Fire is pressed only when that matches the target (or the opposite quarter,
            // (target + 2) & 3, when playing wrong); otherwise the frame just passes.
            key = gm.dial.angle / 90000 == (right ? gm.dial.target : (gm.dial.target + 2) & 3) ? -5 : 0;
        }
        if (key == 0) {
            GameDriver.frame();
        } else {
            GameDriver.key(key);
        }
    }

    static void playToTheEnd(GameMain gm, boolean right) {
        // At most 3000 steps; the encounter must then have ended in state -44.
        for (int i = 0; i < 3000 && gm.state == -43; i++) {
            play(gm, right);
        }
        assertEquals(-44, gm.state);
    }

    @Test
    void rightAnswersWinTheEncounterAndWrongOnesLoseIt() {
        GameMain gm = enter(0);
        playToTheEnd(gm, true);
        assertTrue(gm.battle.won);
        // All right answers award 20 to each of the three stats.
        assertEquals(20, gm.bonusBStat0);
        assertEquals(20, gm.bonusBStat1);
        assertEquals(20, gm.bonusBStat2);

        gm = enter(0);
        playToTheEnd(gm, false);
        assertFalse(gm.battle.won);
        assertEquals(5, gm.bonusBStat0);
        // A wrong route can still earn 10 for the second stat, depending on which route is taken.
        assertTrue(gm.bonusBStat1 == 5 || gm.bonusBStat1 == 10, "route: " + gm.bonusBStat1);
        assertEquals(5, gm.bonusBStat2);
    }

    // The date's menu offers "Let's play a game" and "Ask about ...": asking removes that choice alone.
    @Test
    void askingRemovesOnlyTheChosenChoice() {
        GameMain gm = enter(0);
        // Advances the dialogue with fire until the date offers its choices.
        for (int i = 0; i < 100 && !((Boolean) get(gm.battle, "choosing")).booleanValue(); i++) {
            GameDriver.key(-5);
        }
        GameDriver.frames(20);
        // After twenty frames, the press moves the choice to index 1, the "Ask about" entry.
        GameDriver.key(-4);
        assertEquals(1, get(gm.battle, "choiceIndex"));
        GameDriver.key(-5);
        for (int i = 0; i < 100 && !((Boolean) get(gm.battle, "choosing")).booleanValue(); i++) {
            GameDriver.key(-5);
        }
        ScriptOp[] choices = (ScriptOp[]) get(gm.battle, "stepChoices");
        // The asked choice is gone and only "Let's play a game" is left.
        assertEquals(1, choices.length);
        assertEquals("Let's play a game", choices[0].name);
    }

    @Test
    void fightAtDifficultyTwoIsWonByReachingItsScore() {
        GameMain gm = enter(2);
        playToTheEnd(gm, true);
        // Difficulty 2 runs the battle in mode 2.
        assertEquals(2, gm.battle.mode);
        assertTrue(gm.battle.won);
    }

    // Loading another difficulty after the race and leaving it releases every character.
    @Test
    void raceReloadedAtAnotherDifficultyIsDisposed() {
        GameMain gm = enter(2);
        // The test passes if restarting at difficulty 1, advancing until advance() returns 100 or
        // more, and disposing throw nothing.
        gm.battle.restart(1);
        while (gm.battle.advance() < 100) {
        }
        gm.battle.dispose();
    }

    @Test
    void pauseAndResumeKeepTheEncounterWhereItWas() {
        GameMain gm = enter(0);
        // Plays until the active step is of type 15, the step whose state must survive the pause.
        for (int i = 0; i < 2000 && ((ScriptOp) get(gm.battle, "activeStep")) == null
                || ((ScriptOp) get(gm.battle, "activeStep")).type != 15; i++) {
            play(gm, true);
        }
        GameDriver.until(-43, 1);
        GameDriver.frames(30);
        // The level screen's stage is noted before pausing, to compare after Resume.
        Object stage = get(gm.levelScreen, "stage");
        GameDriver.key(-7);
        assertEquals(-68, gm.state);
        GameDriver.pick(gm.menuPager, "Help");
        assertEquals(9, gm.state);
        // Fire and two presses of -7 go from the help screen back to the pause menu.
        GameDriver.keys(-5, -7, -7);
        assertEquals(-68, gm.state);
        GameDriver.pick(gm.menuPager, "Resume");
        GameDriver.until(-43, 50);
        assertEquals(15, ((ScriptOp) get(gm.battle, "activeStep")).type);
        // Resume returns to the same step and the same level-screen stage.
        assertEquals(stage, get(gm.levelScreen, "stage"));
        playToTheEnd(gm, true);
        assertTrue(gm.battle.won);
    }

    // The opening line is spoken by nobody: its box stands beside the player, on the first play and after Retry.
    @Test
    void openingLineIsDrawnInItsBoxAlsoAfterRetry() {
        GameMain gm = enter(0);
        for (int round = 0; round < 2; round++) {
            GameDriver.frames(10);
            // Each round starts on the step with value 2, whose box must sit at the left box's
            // position and width.
            assertEquals(2, ((ScriptOp) get(gm.battle, "activeStep")).value);
            assertEquals(get(gm.battle, "leftBoxX"), get(gm.battle, "originX"));
            assertEquals(get(gm.battle, "leftBoxWidth"), get(gm.battle, "boxWidth"));
            // The cheat ending in '9' loses, so Retry is offered and the check runs again on the
            // replay.
            GameDriver.keys(51, 49, 51, 51, 57);
            GameDriver.until(-45, 25);
            GameDriver.pick(gm.popupPager, "Retry");
            assertEquals(-43, gm.state);
        }
    }
}
