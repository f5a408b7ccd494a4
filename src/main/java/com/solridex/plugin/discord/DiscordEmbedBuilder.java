/*
 * Static factory methods that build JDA embeds in a shared style: each sets a color, a title,
 * optional fields and the current time as the timestamp. Most titles start with an emoji. Most
 * methods return a finished MessageEmbed. custom and historyBuilder instead return an open
 * EmbedBuilder, so the caller can add fields and then call build(). The class keeps no state
 * beyond four constant colors.
 */
package com.solridex.plugin.discord;

import java.awt.Color;
import java.time.Instant;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

/**
 * Helper class to create and format Discord Embeds
 */
public class DiscordEmbedBuilder {

    // Cores do tema
    private static final Color SUCCESS_COLOR = new Color(46, 204, 113);    // Green
    /**
     * SUCCESS_COLOR is shared by success, transaction and dailyReward. INFO_COLOR is shared by
     * info, balance, historyBuilder, bankInfo and paymentRequest. WARNING_COLOR is shared by
     * warning and loanInfo. ERROR_COLOR backs only error.
     */
    private static final Color ERROR_COLOR = new Color(231, 76, 60);       // Red
    private static final Color INFO_COLOR = new Color(52, 152, 219);       // Blue
    private static final Color WARNING_COLOR = new Color(241, 196, 15);    // Yellow

    /**
     * Creates a success embed
     */
    public static MessageEmbed success(String title, String description) {
        // success, error, info and warning differ only in color and title prefix. The description
        // is free text, and callers put Markdown in it such as **bold**, backticks and line
        // breaks.
        return new EmbedBuilder()
                .setColor(SUCCESS_COLOR)
                .setTitle("✅ " + title)
                .setDescription(description)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates an error embed
     */
    public static MessageEmbed error(String title, String description) {
        // DiscordCommandHandler uses this for nearly every rejection, always sent as an ephemeral
        // reply.
        return new EmbedBuilder()
                .setColor(ERROR_COLOR)
                .setTitle("❌ " + title)
                .setDescription(description)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates an information embed
     */
    public static MessageEmbed info(String title, String description) {
        return new EmbedBuilder()
                .setColor(INFO_COLOR)
                .setTitle("ℹ️ " + title)
                .setDescription(description)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates a warning embed
     */
    public static MessageEmbed warning(String title, String description) {
        // handleLink uses this when the caller is already linked.
        return new EmbedBuilder()
                .setColor(WARNING_COLOR)
                .setTitle("⚠️ " + title)
                .setDescription(description)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates an embed with custom color
     */
    public static EmbedBuilder custom(Color color, String title) {
        // Returns the builder without calling build(), so the caller can append fields and build
        // it itself, as handleStats does. Unlike the fixed factories, it adds no emoji to the
        // title.
        return new EmbedBuilder()
                .setColor(color)
                .setTitle(title)
                .setTimestamp(Instant.now());
    }

    /**
     * Creates a detailed transaction embed
     */
    public static MessageEmbed transaction(String sender, String receiver, String amount, String fee, String newBalance) {
        // All five fields are inline, so Discord lays them out side by side in rows. The values
        // arrive already formatted as strings.
        return new EmbedBuilder()
                .setColor(SUCCESS_COLOR)
                .setTitle("💸 Transaction Completed")
                .addField("Remetente", sender, true)
                .addField("Recipient", receiver, true)
                .addField("Amount", amount, true)
                .addField("Fee", fee, true)
                .addField("New Balance", newBalance, true)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates a player balance embed
     */
    public static MessageEmbed balance(String playerName, String balance, String bankBalance) {
        // The wallet field is always present. The bank field is added only when a value is
        // supplied.
        EmbedBuilder builder = new EmbedBuilder()
                .setColor(INFO_COLOR)
                .setTitle("💰 Balance of " + playerName)
                .addField("Carteira", balance, true);

        // A null bankBalance, which handleBalance passes when the account is missing or the bank
        // feature is off, drops the field entirely.
        if (bankBalance != null) {
            builder.addField("Bank", bankBalance, true);
        }

        return builder.setTimestamp(Instant.now()).build();
    }

    /**
     * Creates a transaction history embed
     */
    public static EmbedBuilder historyBuilder(String playerName, int page, int totalPages) {
        // Page numbers appear only in the footer text; no paging happens here, and handleHistory
        // always passes 1 and 1.
        return new EmbedBuilder()
                .setColor(INFO_COLOR)
                .setTitle("📜 Transaction History - " + playerName)
                .setFooter("Page " + page + " of " + totalPages)
                .setTimestamp(Instant.now());
    }

    /**
     * Creates a banking information embed
     */
    public static MessageEmbed bankInfo(String balance, String interestRate, String nextInterest) {
        // The bank balance takes a full row, and the rate and next interest share the row below
        // it.
        return new EmbedBuilder()
                .setColor(INFO_COLOR)
                .setTitle("🏦 Banking Information")
                .addField("Balance in Bank", balance, false)
                .addField("Interest Rate", interestRate, true)
                .addField("Next Interest", nextInterest, true)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates a loan information embed
     */
    public static MessageEmbed loanInfo(String amount, String interestRate, String totalOwed, String dueDate) {
        // The amount and rate sit inline together, while the total and the due date each take a
        // full row.
        return new EmbedBuilder()
                .setColor(WARNING_COLOR)
                .setTitle("💳 Loan Information")
                .addField("Loan Amount", amount, true)
                .addField("Interest Rate", interestRate, true)
                .addField("Total Devido", totalOwed, false)
                .addField("Vencimento", dueDate, false)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates an achievement embed
     */
    public static MessageEmbed achievement(String achievementName, String description, String reward) {
        // The gold color is created here on each call rather than kept as one of the shared
        // constants.
        return new EmbedBuilder()
                .setColor(new Color(255, 215, 0)) // Gold
                .setTitle("🏆 Achievement Unlocked!")
                .addField("Nome", achievementName, false)
                .addField("Description", description, false)
                .addField("Reward", reward, false)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates a daily reward embed
     */
    public static MessageEmbed dailyReward(String amount, int streak, String nextReward) {
        // The integer streak gets the suffix " dias", so 3 becomes "3 dias".
        return new EmbedBuilder()
                .setColor(SUCCESS_COLOR)
                .setTitle("🎁 Daily Reward Collected!")
                .addField("Amount Received", amount, true)
                .addField("Streak", streak + " dias", true)
                .addField("Next Reward", nextReward, false)
                .setTimestamp(Instant.now())
                .build();
    }

    /**
     * Creates a payment request embed
     */
    public static MessageEmbed paymentRequest(String from, String to, String amount, String reason, String requestId) {
        // Three inline fields open the embed, followed by an optional reason and the request ID.
        EmbedBuilder builder = new EmbedBuilder()
                .setColor(INFO_COLOR)
                .setTitle("📨 Payment Request")
                .addField("De", from, true)
                .addField("To", to, true)
                .addField("Amount", amount, true);

        // Both a null and an empty reason skip the field instead of adding a blank one.
        if (reason != null && !reason.isEmpty()) {
            builder.addField("Reason", reason, false);
        }

        builder.addField("Request ID", requestId, false);
        // The request ID appears again in the footer, in two command hints; an ID of 42 gives "Use
        // /request accept 42 or /request deny 42".
        builder.setFooter("Use /request accept " + requestId + " or /request deny " + requestId);

        return builder.setTimestamp(Instant.now()).build();
    }
}
