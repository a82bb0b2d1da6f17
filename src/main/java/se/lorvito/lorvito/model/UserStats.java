/*
 * Holds one statistics record for a user, group and type, as plain fields with getters and
 * setters. Equality and hash code use only the user, group and type ids, so two records for the
 * same triple are equal even when their counts, streaks or dates differ. A set keeps one record
 * per triple, and list searches by equals find a record from a new object carrying just those
 * three ids.
 */
package se.lorvito.lorvito.model;

import java.util.Date;
import java.util.Objects;

public class UserStats {
    private int user;
    private int group;
    private int type;
    private int possibleDays;
    private int finishedDays;
    private int streak;
    private int bestStreak;
    private Date lastDate;
    private String lastTypeName;

    public UserStats() {
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPossibleDays() {
        return possibleDays;
    }

    public void setPossibleDays(int possibleDays) {
        this.possibleDays = possibleDays;
    }

    public int getFinishedDays() {
        return finishedDays;
    }

    public void setFinishedDays(int finishedDays) {
        this.finishedDays = finishedDays;
    }

    public int getStreak() {
        return streak;
    }

    public void setStreak(int streak) {
        this.streak = streak;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastTypeName() {
        return lastTypeName;
    }

    public void setLastTypeName(String lastTypeName) {
        this.lastTypeName = lastTypeName;
    }

    public int getBestStreak() {
        return bestStreak;
    }

    public void setBestStreak(int bestStreak) {
        this.bestStreak = bestStreak;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserStats stats = (UserStats) o;
        return user == stats.user &&
                group == stats.group &&
                type == stats.type;
    }

    @Override
    public int hashCode() {

        // Hashes the same three fields as equals, so equal records land in the same hash bucket.
        return Objects.hash(user, group, type);
    }
}
