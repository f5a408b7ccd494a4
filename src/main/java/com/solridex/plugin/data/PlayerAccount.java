package com.solridex.plugin.data;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Represents a player's account with balance and metadata
 */
public class PlayerAccount {
    
    private final UUID playerId;
    private final String playerName;
    private double balance;
    private long lastSeen;
    
    // Bank, daily reward, loan and achievement data
    private double bankBalance;
    private long lastDailyReward;
    private int loginStreak;
    private double loanAmount;
    private double loanDebt;
    private long loanTakenTime;
    private int achievementsUnlocked;
    
    /**
     * Create a new player account
     * @param playerId The player's UUID
     * @param playerName The player's name
     */
    public PlayerAccount(UUID playerId, String playerName) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.balance = 0.0;
        this.lastSeen = System.currentTimeMillis();
        
        // Initialize bank, reward, loan and achievement data
        this.bankBalance = 0.0;
        this.lastDailyReward = 0;
        this.loginStreak = 0;
        this.loanAmount = 0.0;
        this.loanDebt = 0.0;
        this.loanTakenTime = 0;
        this.achievementsUnlocked = 0;
    }
    
    /**
     * Create a new player account with initial balance
     * @param playerId The player's UUID
     * @param playerName The player's name
     * @param initialBalance The starting balance
     */
    public PlayerAccount(UUID playerId, String playerName, double initialBalance) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.balance = initialBalance;
        this.lastSeen = System.currentTimeMillis();
        
        // Initialize bank, reward, loan and achievement data
        this.bankBalance = 0.0;
        this.lastDailyReward = 0;
        this.loginStreak = 0;
        this.loanAmount = 0.0;
        this.loanDebt = 0.0;
        this.loanTakenTime = 0;
        this.achievementsUnlocked = 0;
    }
    
    // Getters
    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public double getBalance() { return balance; }
    public long getLastSeen() { return lastSeen; }
    
    /**
     * Set the balance (ensures it's never negative)
     * @param balance The new balance
     */
    public void setBalance(double balance) {
        // Negative input becomes 0, so -25 sets 0. The call also refreshes lastSeen.
        this.balance = Math.max(0.0, balance);
        updateLastSeen();
    }
    
    /**
     * Update the last seen timestamp to now
     */
    public void updateLastSeen() {
        this.lastSeen = System.currentTimeMillis();
    }
    
    /**
     * Add to the balance
     * @param amount Amount to add (must not be negative)
     * @return true if successful
     */
    public boolean addBalance(double amount) {
        // Zero is accepted, and then the call only refreshes lastSeen.
        if (amount < 0) return false;
        this.balance += amount;
        updateLastSeen();
        return true;
    }
    
    /**
     * Remove from the balance
     * @param amount Amount to remove (must not be negative and not exceed balance)
     * @return true if successful, false if insufficient funds
     */
    public boolean removeBalance(double amount) {
        // Removing exactly the balance is allowed and leaves 0.
        if (amount < 0 || amount > balance) return false;
        this.balance -= amount;
        updateLastSeen();
        return true;
    }
    
    /**
     * Check if account has sufficient balance
     * @param amount Amount to check
     * @return true if balance is sufficient
     */
    public boolean hasBalance(double amount) {
        // Equality counts as sufficient, so a balance of 50 covers an amount of 50.
        return balance >= amount;
    }
    
    /**
     * Convert to JSON object for storage
     * @return JSONObject representation
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("playerId", playerId.toString());
        json.put("playerName", playerName);
        json.put("balance", balance);
        json.put("lastSeen", lastSeen);
        
        // Add bank, reward, loan and achievement data
        json.put("bankBalance", bankBalance);
        json.put("lastDailyReward", lastDailyReward);
        json.put("loginStreak", loginStreak);
        json.put("loanAmount", loanAmount);
        json.put("loanDebt", loanDebt);
        json.put("loanTakenTime", loanTakenTime);
        json.put("achievementsUnlocked", achievementsUnlocked);
        
        return json;
    }
    
    /**
     * Create PlayerAccount from JSON object
     * @param json JSONObject containing player data
     * @return PlayerAccount instance
     */
    public static PlayerAccount fromJSON(JSONObject json) {
        // playerId, playerName and balance are required. Every other key is optional and keeps the
        // constructor default when absent.
        UUID playerId = UUID.fromString(json.getString("playerId"));
        String playerName = json.getString("playerName");
        double balance = json.getDouble("balance");
        
        // The three-argument constructor stamps lastSeen with the current time, and the stored
        // value replaces it only when the key is present.
        PlayerAccount account = new PlayerAccount(playerId, playerName, balance);
        
        // Optional fields keep their defaults when absent
        if (json.has("lastSeen")) {
            account.lastSeen = json.getLong("lastSeen");
        }
        
        if (json.has("bankBalance")) {
            account.bankBalance = json.getDouble("bankBalance");
        }
        
        if (json.has("lastDailyReward")) {
            account.lastDailyReward = json.getLong("lastDailyReward");
        }
        
        if (json.has("loginStreak")) {
            account.loginStreak = json.getInt("loginStreak");
        }
        
        if (json.has("loanAmount")) {
            account.loanAmount = json.getDouble("loanAmount");
        }
        
        if (json.has("loanDebt")) {
            account.loanDebt = json.getDouble("loanDebt");
        }
        
        if (json.has("loanTakenTime")) {
            account.loanTakenTime = json.getLong("loanTakenTime");
        }
        
        if (json.has("achievementsUnlocked")) {
            account.achievementsUnlocked = json.getInt("achievementsUnlocked");
        }
        
        return account;
    }
    
    @Override
    public String toString() {
        return String.format("PlayerAccount{name='%s', balance=%.2f, bank=%.2f}", 
                playerName, balance, bankBalance);
    }
    
    // ============= BANKING METHODS =============
    
    /**
     * Get bank balance
     * @return Bank balance
     */
    public double getBankBalance() { return bankBalance; }
    
    /**
     * Set bank balance
     * @param bankBalance The new bank balance
     */
    public void setBankBalance(double bankBalance) {
        // This clamps like setBalance, but it does not refresh lastSeen.
        this.bankBalance = Math.max(0.0, bankBalance);
    }
    
    /**
     * Deposit money to bank account
     * @param amount Amount to deposit
     * @return true if successful
     */
    public boolean depositToBank(double amount) {
        // Unlike addBalance, zero is rejected here. Cash and bank change by the same amount, so
        // getTotalWealth is unchanged.
        if (amount <= 0 || !hasBalance(amount)) return false;
        this.balance -= amount;
        this.bankBalance += amount;
        updateLastSeen();
        return true;
    }
    
    /**
     * Withdraw money from bank account
     * @param amount Amount to withdraw
     * @return true if successful
     */
    public boolean withdrawFromBank(double amount) {
        // Withdrawing the whole bank balance is allowed and leaves it at 0.
        if (amount <= 0 || amount > bankBalance) return false;
        this.bankBalance -= amount;
        this.balance += amount;
        updateLastSeen();
        return true;
    }
    
    /**
     * Get total wealth (cash + bank)
     * @return Total wealth
     */
    public double getTotalWealth() {
        return balance + bankBalance;
    }
    
    // ============= DAILY REWARD METHODS =============
    
    /**
     * Get last daily reward timestamp
     * @return Timestamp of last daily reward
     */
    public long getLastDailyReward() { return lastDailyReward; }
    
    /**
     * Set last daily reward timestamp
     * @param lastDailyReward Timestamp
     */
    public void setLastDailyReward(long lastDailyReward) {
        this.lastDailyReward = lastDailyReward;
    }
    
    /**
     * Get login streak
     * @return Current login streak
     */
    public int getLoginStreak() { return loginStreak; }
    
    /**
     * Set login streak
     * @param loginStreak The login streak count
     */
    public void setLoginStreak(int loginStreak) {
        this.loginStreak = loginStreak;
    }
    
    /**
     * Increment login streak
     */
    public void incrementLoginStreak() {
        this.loginStreak++;
    }
    
    /**
     * Reset login streak
     */
    public void resetLoginStreak() {
        this.loginStreak = 0;
    }
    
    // ============= LOAN SYSTEM METHODS =============
    
    /**
     * Get loan amount
     * @return Loan amount
     */
    public double getLoanAmount() { return loanAmount; }
    
    /**
     * Set loan amount
     * @param loanAmount The loan amount
     */
    public void setLoanAmount(double loanAmount) {
        this.loanAmount = loanAmount;
    }
    
    /**
     * Get loan debt
     * @return Loan debt
     */
    public double getLoanDebt() { return loanDebt; }
    
    /**
     * Set loan debt
     * @param loanDebt The loan debt
     */
    public void setLoanDebt(double loanDebt) {
        // Debt is clamped at zero, while setLoanAmount stores any value as given.
        this.loanDebt = Math.max(0.0, loanDebt);
    }
    
    /**
     * Get loan taken time
     * @return Timestamp when loan was taken
     */
    public long getLoanTakenTime() { return loanTakenTime; }
    
    /**
     * Set loan taken time
     * @param loanTakenTime Timestamp
     */
    public void setLoanTakenTime(long loanTakenTime) {
        this.loanTakenTime = loanTakenTime;
    }
    
    /**
     * Check if player has an active loan
     * @return true if has outstanding debt
     */
    public boolean hasActiveLoan() {
        return this.loanDebt > 0;
    }
    
    /**
     * Pay off loan debt
     * @param amount Amount to pay
     * @return true if payment successful
     */
    public boolean payLoan(double amount) {
        // The whole requested amount must be in cash even though only min(amount, debt) is taken.
        // With debt 30, balance 100 and amount 50, 30 is taken and 70 remains; with balance 40 the
        // same call fails. With no debt it takes nothing and still returns true.
        if (amount <= 0 || !hasBalance(amount)) return false;
        
        double payAmount = Math.min(amount, loanDebt);
        this.balance -= payAmount;
        this.loanDebt -= payAmount;
        
        // Clearing the principal and start time on payoff keeps hasActiveLoan and the other loan
        // fields in step.
        if (this.loanDebt <= 0) {
            // Loan fully paid off
            this.loanAmount = 0;
            this.loanTakenTime = 0;
        }
        
        updateLastSeen();
        return true;
    }
    
    // ============= ACHIEVEMENT SYSTEM METHODS =============
    
    /**
     * Get number of achievements unlocked
     * @return Achievement count
     */
    public int getAchievementsUnlocked() { return achievementsUnlocked; }
    
    /**
     * Set number of achievements unlocked
     * @param achievementsUnlocked The achievement count
     */
    public void setAchievementsUnlocked(int achievementsUnlocked) {
        this.achievementsUnlocked = achievementsUnlocked;
    }
    
    /**
     * Increment achievement count
     */
    public void incrementAchievements() {
        this.achievementsUnlocked++;
    }
}
