package com.solridex.plugin.discord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the linking between Discord and Minecraft accounts.
 */
public class DiscordAccountLinker {
    
    private final Logger logger;
    private final File linkFile;
    private final Map<UUID, String> minecraftToDiscord;
    private final Map<String, UUID> discordToMinecraft;
    private final Map<String, UUID> pendingLinks; // Code -> MinecraftUUID
    
    // Characters allowed in codes (no 0, O, I, 1)
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    
    public DiscordAccountLinker(File dataFolder, Logger logger) {
        this.logger = logger;
        this.linkFile = new File(dataFolder, "discord-links.json");
        this.minecraftToDiscord = new HashMap<>();
        this.discordToMinecraft = new HashMap<>();
        // Concurrent, because the expiry timers remove codes on threads of their own.
        this.pendingLinks = new ConcurrentHashMap<>();
        
        loadLinks();
    }
    
    /**
     * Generates a unique code for linking accounts.
     */
    public String generateLinkCode(UUID minecraftUUID) {
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            Random random = new SecureRandom();
            for (int i = 0; i < 6; i++) {
                if (i == 3) {
                    builder.append("-"); // Add separator for readability
                }
                builder.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            code = builder.toString();
        } while (pendingLinks.containsKey(code));
        pendingLinks.put(code, minecraftUUID);
        scheduleCodeExpiration(code);
        return code;
    }
    
    /**
     * Schedules the expiration of a linking code (5 minutes).
     */
    private void scheduleCodeExpiration(String code) {
        // A daemon timer that ends itself once it has run, so no thread outlives the code.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (pendingLinks.containsKey(code)) {
                    pendingLinks.remove(code);
                    logger.info("[SolriDex] Linking code expired: " + code);
                }
                timer.cancel();
            }
        }, 5 * 60 * 1000); // 5 minutes
    }
    
    /**
     * Consumes a linking code and returns the associated Minecraft UUID.
     */
    public UUID consumeLinkCode(String code) {
        // Normalize the code (uppercase and trim surrounding whitespace)
        code = code.toUpperCase().trim();
        return pendingLinks.remove(code);
    }
    
    /**
     * Links a Minecraft account to a Discord account.
     */
    public void linkAccounts(UUID minecraftUUID, String discordID, String playerName) {
        // Link in both maps
        minecraftToDiscord.put(minecraftUUID, discordID);
        discordToMinecraft.put(discordID, minecraftUUID);
        
        saveLinks();
        logger.info(String.format("[SolriDex] Linked %s (UUID: %s) with Discord: %s", 
            playerName, minecraftUUID, discordID));
    }
    
    /**
     * Unlinks a Minecraft account from Discord.
     */
    public void unlinkAccounts(UUID minecraftUUID) {
        String discordID = minecraftToDiscord.get(minecraftUUID);
        if (discordID != null) {
            minecraftToDiscord.remove(minecraftUUID);
            discordToMinecraft.remove(discordID);
            saveLinks();
            logger.info(String.format("[SolriDex] Unlinked UUID: %s from Discord: %s", 
                minecraftUUID, discordID));
        }
    }
    
    /**
     * Gets the Discord ID linked to a Minecraft UUID.
     */
    public String getDiscordID(UUID minecraftUUID) {
        return minecraftToDiscord.get(minecraftUUID);
    }
    
    /**
     * Gets the Minecraft UUID linked to a Discord ID.
     */
    public UUID getMinecraftUUID(String discordID) {
        return discordToMinecraft.get(discordID);
    }
    
    /**
     * Checks if a Minecraft account is linked to Discord.
     */
    public boolean isLinked(UUID minecraftUUID) {
        return minecraftToDiscord.containsKey(minecraftUUID);
    }
    
    /**
     * Checks if a Discord account is linked to Minecraft.
     */
    public boolean isDiscordLinked(String discordID) {
        return discordToMinecraft.containsKey(discordID);
    }
    
    /**
     * Saves all links to the JSON file.
     */
    private void saveLinks() {
        try {
            JSONObject data = new JSONObject();
            JSONArray linksArray = new JSONArray();
            
            for (Map.Entry<UUID, String> entry : minecraftToDiscord.entrySet()) {
                JSONObject linkObject = new JSONObject();
                linkObject.put("minecraftUUID", entry.getKey().toString());
                linkObject.put("discordID", entry.getValue());
                linksArray.put(linkObject);
            }
            
            data.put("links", linksArray);
            data.put("version", "1.0");
            data.put("lastSaved", System.currentTimeMillis());
            
            try (FileWriter writer = new FileWriter(linkFile)) {
                writer.write(data.toString(2)); // With indentation for readability
            }
            
        } catch (IOException e) {
            logger.severe("[SolriDex] Error saving Discord links: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Loads links from the JSON file.
     */
    private void loadLinks() {
        if (!linkFile.exists()) {
            logger.info("[SolriDex] Discord links file not found, creating a new one...");
            saveLinks();
            return;
        }
        
        try {
            String content = new String(Files.readAllBytes(linkFile.toPath()));
            JSONObject data = new JSONObject(content);
            
            if (data.has("links")) {
                JSONArray linksArray = data.getJSONArray("links");
                
                for (int i = 0; i < linksArray.length(); i++) {
                    JSONObject linkObject = linksArray.getJSONObject(i);
                    UUID minecraftUUID = UUID.fromString(linkObject.getString("minecraftUUID"));
                    String discordID = linkObject.getString("discordID");
                    
                    minecraftToDiscord.put(minecraftUUID, discordID);
                    discordToMinecraft.put(discordID, minecraftUUID);
                }
                
                logger.info(String.format("[SolriDex] Loaded %d Discord-Minecraft links", 
                    minecraftToDiscord.size()));
            }
            
        } catch (Exception e) {
            logger.severe("[SolriDex] Error loading Discord links: " + e.getMessage());
            e.printStackTrace();
            // The unreadable file is kept aside, so the next save cannot overwrite what it holds.
            File kept = new File(linkFile.getPath() + ".broken-" + System.currentTimeMillis());
            if (linkFile.renameTo(kept)) logger.severe("[SolriDex] The unreadable file was kept as " + kept.getName());
        }
    }
    
    /**
     * Returns the total number of linked accounts.
     */
    public int getTotalLinks() {
        return minecraftToDiscord.size();
    }
}
