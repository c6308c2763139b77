/*
 * Tracks when each player last used each command and turns that into an on/off check and a
 * readable wait time. Every player and command pair shares the single duration given to the
 * constructor. Callers check isOnCooldown or getRemainingCooldown before running a command and
 * call setCooldown afterwards, because only setCooldown writes to the map. Entries are never
 * removed in this class.
 */
package dornelia.Manager;

import dornelia.Utils.CDU;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoolDownManager {

    /**
     * Keys come from getCooldownKey and values are System.currentTimeMillis() readings taken when
     * setCooldown ran. ConcurrentHashMap lets different threads read and write this map at the
     * same time.
     */
    private final Map<String, Long> cooldowns;
    private final long defaultCooldownMillis;

    public CoolDownManager(long defaultCooldownMillis) {
        this.cooldowns = new ConcurrentHashMap<>();
        this.defaultCooldownMillis = defaultCooldownMillis;
    }

    public boolean isOnCooldown(String playerName, String commandName) {
        long currentTimeMillis = System.currentTimeMillis();
        // A pair that has never been recorded reads as 0, so the remaining time is far below zero
        // and the result is false.
        long lastExecutionTime = cooldowns.getOrDefault(getCooldownKey(playerName, commandName), 0L);
        // Example: duration 60000, last use at 1000000, now 1030000 gives 1060000 - 1030000 =
        // 30000 remaining, so the pair is still on cooldown.
        long remainingMillis = (lastExecutionTime + defaultCooldownMillis) - currentTimeMillis;

        return remainingMillis > 0;
    }

    public void setCooldown(String playerName, String commandName) {
        cooldowns.put(getCooldownKey(playerName, commandName), System.currentTimeMillis());
    }

    public String getRemainingCooldown(String playerName, String commandName) {
        long currentTimeMillis = System.currentTimeMillis();
        long lastExecutionTime = cooldowns.getOrDefault(getCooldownKey(playerName, commandName), 0L);
        long remainingMillis = (lastExecutionTime + defaultCooldownMillis) - currentTimeMillis;

        // Covers both an expired cooldown and a pair that has never been recorded.
        if (remainingMillis <= 0) {
            return "0 " + CDU.timeSecond();
        }

        // Example: 90061000 ms left gives 1 day, 1 hour, 1 minute, 1 second. Under 1000 ms left
        // counts as 1 second.
        long seconds = Math.max(remainingMillis / 1000, 1);
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        hours %= 24;
        minutes %= 60;
        seconds %= 60;

        // A unit is written only when its count is non-zero. Each of the first three units adds a
        // space after its label, so an exact 3600000 ms gives "1 <hour label> " with a trailing
        // space.
        StringBuilder remainingTime = new StringBuilder();
        if (days > 0) {
            remainingTime.append(days).append(" " + CDU.timeDay() + " ");
        }
        if (hours > 0) {
            remainingTime.append(hours).append(" " + CDU.timeHour() + " ");
        }
        if (minutes > 0) {
            remainingTime.append(minutes).append(" " + CDU.timeMinute() + " ");
        }
        if (seconds > 0) {
            remainingTime.append(seconds).append(" " + CDU.timeSecond());
        }

        return remainingTime.toString();
    }

    private String getCooldownKey(String playerName, String commandName) {
        // Example: "Steve" and "report" give the key "Steve-report".
        return playerName + "-" + commandName;
    }
}
