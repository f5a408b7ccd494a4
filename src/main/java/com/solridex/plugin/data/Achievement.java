/*
 * Fixed catalogue of achievements, each constant carrying a display name, a description, a numeric
 * requirement and a coin reward passed through the private constructor; the getters simply hand
 * those four values back, and nothing here checks progress or grants rewards.
 */
package com.solridex.plugin.data;

/**
 * Achievements data
 */
public enum Achievement {
    FIRST_MONEY("First Money", "Earn your first coins", 1, 50),
    HUNDRED_CLUB("Clube dos 100", "Acumule 100 moedas", 100, 100),
    THOUSAND_CLUB("Clube dos 1000", "Acumule 1.000 moedas", 1000, 500),
    MILLIONAIRE("Millionaire", "Acumule 10.000 moedas", 10000, 2000),

    FIRST_TRANSFER("First Transfer", "Make your first transfer", 0, 25),
    GENEROUS("Generoso", "Doe 1.000 moedas no total", 1000, 300),

    BANKER("Banqueiro", "Deposit 5,000 coins in the bank", 5000, 750),

    LOAN_FREE("Debt Free", "Pay off a loan completely", 0, 200),

    DAILY_WARRIOR("Daily Warrior", "Maintain a 7-day streak", 7, 500),
    DEDICATED("Dedicado", "Maintain a 30-day streak", 30, 2500);

    private final String name;
    private final String description;
    /**
     * Threshold stored as a double even though every constant passes a whole number;
     * FIRST_TRANSFER and LOAN_FREE pass 0.
     */
    private final double requirement;
    private final double reward;

    private Achievement(String name, String description, double requirement, double reward) {
        this.name = name;
        this.description = description;
        this.requirement = requirement;
        this.reward = reward;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getRequirement() {
        return requirement;
    }

    public double getReward() {
        return reward;
    }
}
