/*
 * Exercises the bot's slash-command handler with Mockito events instead of a Discord connection.
 * Each event mock uses deep stubs, so chained calls such as getUser().getId() or
 * getOption(...).getAsDouble() can be stubbed in one line. Replies are captured as embeds and
 * checked by title or field. The handler is rebuilt before each test from the plugin's own linker
 * and notification manager, and must be rebuilt again after any restart because the plugin
 * instance changes. Where the bot is off, private fields are overwritten by reflection so the code
 * paths can run.
 */
package com.solridex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solridex.plugin.discord.DiscordAutoLinker;
import com.solridex.plugin.discord.DiscordCommandHandler;
import com.solridex.plugin.discord.DiscordIntegration;

import java.io.IOException;
import java.util.function.Consumer;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import standin.StandInPlayer;

/** The bot's slash commands, handled with stand-in JDA events. */
class DiscordCommandHandlerTest extends PluginTestBase {

    private DiscordCommandHandler handler;

    @BeforeEach
    void createHandler() {
        handler = new DiscordCommandHandler(plugin, plugin.getDiscordAccountLinker(),
                plugin.getDiscordIntegration().getNotificationManager(),
                new DiscordAutoLinker(plugin, plugin.getDiscordAccountLinker()));
    }

    /**
     * Only the command name and the caller's Discord id are stubbed here; each test stubs its own
     * options on the returned mock.
     */
    private SlashCommandInteractionEvent slash(String name, String discordId) {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getName()).thenReturn(name);
        when(event.getUser().getId()).thenReturn(discordId);
        return event;
    }

    /**
     * verify without a count demands exactly one replyEmbeds call, so a handler that replies twice
     * or not at all fails here. The captured embed is returned.
     */
    private MessageEmbed handle(SlashCommandInteractionEvent event) {
        handler.onSlashCommandInteraction(event);
        ArgumentCaptor<MessageEmbed> embed = ArgumentCaptor.forClass(MessageEmbed.class);
        verify(event).replyEmbeds(embed.capture());
        return embed.getValue();
    }

    /**
     * The target user's name matters: it is what an unlinked target is matched against in game, as
     * the pagar test shows. The amount is read from the valor option.
     */
    private SlashCommandInteractionEvent pay(String discordId, String targetId, String targetName, double amount) {
        SlashCommandInteractionEvent event = slash("pagar", discordId);
        User target = mock(User.class);
        when(target.getId()).thenReturn(targetId);
        when(target.getName()).thenReturn(targetName);
        when(event.getOption("usuario").getAsUser()).thenReturn(target);
        when(event.getOption("valor").getAsDouble()).thenReturn(amount);
        return event;
    }

    /**
     * A successful payment answers through the event's hook rather than replyEmbeds, and only
     * after one server tick, so the tick must come before the verify.
     */
    private MessageEmbed paidEmbed(SlashCommandInteractionEvent event) {
        handler.onSlashCommandInteraction(event);
        server.tick(1);
        ArgumentCaptor<MessageEmbed> embed = ArgumentCaptor.forClass(MessageEmbed.class);
        verify(event.getHook()).sendMessageEmbeds(embed.capture());
        return embed.getValue();
    }

    /**
     * The first /linkdiscord shows the command refuses while integration is off. Swapping the
     * private discordIntegration field for a mock that reports enabled lets it issue a code, which
     * the regex pulls from the text after /vincular codigo:. Passing the code lower-cased still
     * links, so the check ignores case. Afterwards both sides report the account as already
     * linked, the last vincular even without a code option stubbed.
     */
    @Test
    void vincularLinksTheAccountWithTheCodeFromLinkdiscord() throws ReflectiveOperationException {
        StandInPlayer steve = server.join("Steve");
        assertTrue(run(steve, "/linkdiscord").contains("Discord integration is not enabled"));
        DiscordIntegration bot = mock(DiscordIntegration.class);
        when(bot.isEnabled()).thenReturn(true);
        var field = SolriDexPlugin.class.getDeclaredField("discordIntegration");
        field.setAccessible(true);
        field.set(plugin, bot);
        String code = run(steve, "/linkdiscord").replaceAll("(?s).*/vincular codigo:(\\S+).*", "$1");

        SlashCommandInteractionEvent wrong = slash("vincular", "111");
        when(wrong.getOption("codigo").getAsString()).thenReturn("AAA-AAA");
        assertEquals("❌ Invalid or Expired Code", handle(wrong).getTitle());
        SlashCommandInteractionEvent link = slash("vincular", "111");
        when(link.getOption("codigo").getAsString()).thenReturn(code.toLowerCase());
        assertEquals("✅ Account Linked!", handle(link).getTitle());

        assertEquals(steve.getUniqueId(), plugin.getDiscordAccountLinker().getMinecraftUUID("111"));
        assertTrue(steve.getMessages().contains("[Discord] ✓ Your account was successfully linked to Discord!"));
        assertTrue(run(steve, "/linkdiscord").contains("ACCOUNT ALREADY LINKED"));
        assertTrue(handle(slash("vincular", "111")).getTitle().endsWith("Already Linked"));
    }

    /**
     * Depositing 40 of 100 splits the balance embed into 60 in the first field and 40 in the
     * second, and stats shows the same 60 first.
     */
    @Test
    void saldoAndStatsShowTheLinkedAccount() {
        StandInPlayer steve = server.join("Steve");
        assertEquals("❌ Account Not Linked", handle(slash("saldo", "111")).getTitle());
        plugin.getDiscordAccountLinker().linkAccounts(steve.getUniqueId(), "111", "Steve");
        run(steve, "/bank deposit 40");

        MessageEmbed balance = handle(slash("saldo", "111"));
        assertEquals("💰 Balance of Steve", balance.getTitle());
        assertEquals("$60.00", balance.getFields().get(0).getValue());
        assertEquals("$40.00", balance.getFields().get(1).getValue());
        MessageEmbed stats = handle(slash("stats", "111"));
        assertEquals("📊 Statistics for Steve", stats.getTitle());
        assertEquals("$60.00", stats.getFields().get(0).getValue());
        assertTrue(handle(slash("banco", "111")).getTitle().endsWith("Under Development"));
    }

    /**
     * Discord id 222 is unlinked, yet paying the lower-case name of an online player succeeds and
     * links 222 to that player. Afterwards the sender holds 70, so 71 is insufficient, while 5001
     * is refused as invalid rather than insufficient. An unmatched name, paying oneself and an
     * unlinked sender each get their own error title.
     */
    @Test
    void pagarPaysAPlayerLinkedByNameAndTellsHimInGame() {
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        plugin.getDiscordAccountLinker().linkAccounts(steve.getUniqueId(), "111", "Steve");

        assertEquals("💸 Transaction Completed", paidEmbed(pay("111", "222", "alex", 30)).getTitle());
        assertEquals(70.0, balance(steve));
        assertEquals(130.0, balance(alex));
        assertEquals(alex.getUniqueId(), plugin.getDiscordAccountLinker().getMinecraftUUID("222"));
        assertTrue(alex.getMessages().contains("[Discord] You received $30.00 from Steve via Discord!"));

        assertEquals("❌ Invalid Amount", handle(pay("111", "222", "alex", 5001)).getTitle());
        assertEquals("❌ Insufficient Balance", handle(pay("111", "222", "alex", 71)).getTitle());
        assertEquals("❌ Unlinked User", handle(pay("111", "333", "nobody", 5)).getTitle());
        assertEquals("❌ Error", handle(pay("111", "111", "Steve", 5)).getTitle());
        assertEquals("❌ Account Not Linked", handle(pay("999", "222", "alex", 5)).getTitle());
    }

    /**
     * Before any payment the history embed is the empty one. A /pay of 10 then shows up as a
     * TRANSFER field naming the receiver.
     */
    @Test
    void historicoListsTheLinkedPlayersTransactions() {
        StandInPlayer steve = server.join("Steve");
        server.join("Alex");
        plugin.getDiscordAccountLinker().linkAccounts(steve.getUniqueId(), "111", "Steve");
        assertTrue(handle(slash("historico", "111")).getTitle().endsWith("Empty History"));
        run(steve, "/pay Alex 10");

        MessageEmbed history = handle(slash("historico", "111"));
        assertEquals("📜 Transaction History - Steve", history.getTitle());
        assertEquals("📤 TRANSFER", history.getFields().get(0).getName());
        assertTrue(history.getFields().get(0).getValue().contains("$10.00** - Alex"));
    }

    /**
     * The config enables Discord with log channel 42, and the enabled flag is forced true by
     * reflection. The JDA mock resolves id 222 to a user whose openPrivateChannel action runs its
     * queue callback at once with the DM mock, so the send happens inside the test. verify then
     * checks for exactly one DM with the received text and one embed sent to channel 42.
     */
    @Test
    void paymentsNotifyTheReceiverByOneDmAndTheLogChannel() throws IOException, ReflectiveOperationException {
        restartWithConfig("discord:\n  enabled: true\n  bot-token: ''\n  channels:\n    logs: 42\n");
        var enabled = DiscordIntegration.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(plugin.getDiscordIntegration(), true);
        createHandler();
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        plugin.getDiscordAccountLinker().linkAccounts(steve.getUniqueId(), "111", "Steve");
        plugin.getDiscordAccountLinker().linkAccounts(alex.getUniqueId(), "222", "Alex");

        JDA jda = mock(JDA.class, RETURNS_DEEP_STUBS);
        User alexOnDiscord = mock(User.class);
        PrivateChannel dm = mock(PrivateChannel.class, RETURNS_DEEP_STUBS);
        @SuppressWarnings("unchecked")
        CacheRestAction<PrivateChannel> open = mock(CacheRestAction.class);
        doAnswer(call -> {
            call.<Consumer<PrivateChannel>>getArgument(0).accept(dm);
            return null;
        }).when(open).queue(any());
        when(alexOnDiscord.openPrivateChannel()).thenReturn(open);
        when(jda.retrieveUserById("222").complete()).thenReturn(alexOnDiscord);
        TextChannel logs = mock(TextChannel.class, RETURNS_DEEP_STUBS);
        when(jda.getTextChannelById(42L)).thenReturn(logs);
        plugin.getDiscordIntegration().getNotificationManager().setJDA(jda);

        paidEmbed(pay("111", "222", "Alex", 30));

        ArgumentCaptor<MessageEmbed> sent = ArgumentCaptor.forClass(MessageEmbed.class);
        verify(dm).sendMessageEmbeds(sent.capture());
        assertEquals("You received **$30.00** from **Steve**!", sent.getValue().getDescription());
        verify(logs).sendMessageEmbeds(sent.capture());
        assertEquals("💸 Transaction Completed", sent.getValue().getTitle());
    }

    /**
     * The placeholder token with guild-id 0 leaves the integration disabled, while the plugin
     * still serves commands such as /linkdiscord.
     */
    @Test
    void withoutATokenAndGuildTheBotStaysOffAndThePluginRuns() throws IOException {
        restartWithConfig("discord:\n  enabled: true\n  bot-token: YOUR_DISCORD_BOT_TOKEN_HERE\n  guild-id: 0\n");
        assertFalse(plugin.getDiscordIntegration().isEnabled());
        assertTrue(run(server.join("Steve"), "/linkdiscord").contains("not enabled"));
    }
}
