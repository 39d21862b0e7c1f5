// Stand-in for the game client that PLAY starts, named as the Main-Class the launcher requires. It prints
// the obsidian.localConfig value it was given, stays up past the launcher's 5-second check, then exits.
package net.runelite.client;

public class RuneLite {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("Client stand-in started, obsidian.localConfig=" + System.getProperty("obsidian.localConfig"));
        Thread.sleep(20_000L);
    }
}
