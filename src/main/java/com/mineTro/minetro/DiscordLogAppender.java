package com.mineTro.minetro;

import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(
    name = "DiscordLogAppender", 
    category = "Core", 
    elementType = "appender", 
    printObject = true)
public class DiscordLogAppender extends AbstractAppender {
    private final TextChannel discordChannel;
    private final BlockingQueue<String> logQueue;
    private final ScheduledExecutorService scheduler;
    /**
     * Leaves headroom under Discord's 2000-character message limit for the ```ansi wrapper added
     * when a batch is sent.
     */
    private static final int MAX_DISCORD_MESSAGE_LENGTH = 1900;
    private static final int MAX_BATCH_SIZE = 5; // Send max 5 messages at once
    /**
     * The scheduler thread sleeps this long after each batch it sends, on top of the one-second
     * delay between flushes.
     */
    private static final long FLUSH_DELAY_MS = 500; // 500ms between batches
    
    protected DiscordLogAppender(String name, Filter filter, 
                               Layout<? extends Serializable> layout, 
                               boolean ignoreExceptions, TextChannel discordChannel,
                               Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
        this.discordChannel = discordChannel;
        // Bounded to 500 lines. append() uses offer(), so once the queue is full new lines are
        // dropped and the logging thread never blocks.
        this.logQueue = new LinkedBlockingQueue<>(500); // Queue holds up to 500 messages
        
        // Create a single-threaded scheduler for processing log messages
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MineTro-DiscordLogAppender");
            t.setDaemon(true); // Make it a daemon thread so it doesn't block server shutdown
            t.setPriority(Thread.MIN_PRIORITY); // Lower priority to not interfere with server tasks
            return t;
        });
        
        // The scheduler is started in start()
    }
    
    @PluginFactory
    public static DiscordLogAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") Filter filter,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) boolean ignoreExceptions,
            TextChannel discordChannel) {
        
        // Returning null makes Log4j skip this appender instead of failing configuration.
        if (name == null) {
            LOGGER.error("No name provided for DiscordLogAppender");
            return null;
        }
        
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        
        // The channel has no plugin annotation, so callers must pass it in directly; without it
        // the appender would have nowhere to send.
        if (discordChannel == null) {
            LOGGER.error("TextChannel not provided for DiscordLogAppender: {}", name);
            return null;
        }
        
        return new DiscordLogAppender(name, filter, layout, ignoreExceptions, discordChannel, null);
    }
    
    @Override
    public void start() {
        // With a fixed delay, the next flush starts one second after the previous one ends, so a
        // slow flush never overlaps the next one.
        super.start();
        
        // Start the scheduler
        scheduler.scheduleWithFixedDelay(
            this::flushQueue,
            1, // Initial delay
            1, // Subsequent delays (1 second between flushes)
            TimeUnit.SECONDS
        );
    }
    
    @Override
    public void stop() {
        // Stop the scheduler
        super.stop();
        // The scheduler gets up to 5 seconds to finish a running flush. The final flushQueue()
        // then runs on the calling thread and sends at most five more lines; anything else stays
        // in the queue.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restore the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        
        // Process any remaining messages
        flushQueue();
    }
    
    @Override
    public void append(LogEvent event) {
        // When the bot cannot post in the channel, events are discarded rather than queued.
        if (discordChannel == null || !discordChannel.canTalk()) {
            return;
        }
        
        // Format the log message using the layout
        String formattedMessage = new String(getLayout().toByteArray(event), StandardCharsets.UTF_8);
        
        // Try to add to the queue, if full, we'll drop this message
        if (!logQueue.offer(formattedMessage)) {
            // Queue is full, we'll just drop this message to prevent blocking
            return;
        }
    }
    
    /**
     * Gets the ID of the Discord channel this appender logs to.
     * @return The channel ID, or null if not configured
     */
    public String getDiscordChannelId() {
        return discordChannel != null ? discordChannel.getId() : null;
    }
    
    /**
     * Processes and sends log messages to Discord.
     * This method is called by the scheduler at fixed intervals.
     */
    private void flushQueue() {
        if (logQueue.isEmpty() || discordChannel == null || !discordChannel.canTalk()) {
            return;
        }
        
        // Process messages in small batches to avoid rate limits
        int processed = 0;
        
        // processed counts lines across batches, so one flush sends at most five lines. Usually
        // that is a single message, and a flush then takes at least about 0.5 s plus polling time.
        while (processed < MAX_BATCH_SIZE && !logQueue.isEmpty()) {
            try {
                StringBuilder batch = new StringBuilder();
                int batchSize = 0;
                
                // Try to create a batch of messages that fit within Discord's limits
                String message;
                // The length is checked before appending, so the last line can push a batch past
                // 1900. An empty poll waits 50 ms before the batch closes.
                while (batchSize < MAX_BATCH_SIZE && 
                       batch.length() < MAX_DISCORD_MESSAGE_LENGTH && 
                       (message = logQueue.poll(50, TimeUnit.MILLISECONDS)) != null) {
                    
                    // Clean the message before adding to batch
                    String cleanMessage = stripAnsiCodes(message)
                        .replace("```", "` ` `")
                        .trim();
                        
                    // Blank lines are skipped and do not count toward the five-line limit.
                    if (cleanMessage.isEmpty()) {
                        continue; // Skip empty messages
                    }
                    
                    // Add to batch
                    if (batch.length() > 0) {
                        batch.append("\n");
                    }
                    // Triple backticks were split up above so a log line cannot close the ```ansi
                    // block early.
                    batch.append(cleanMessage);
                    batchSize++;
                    processed++;
                    
                    if (batchSize % 10 == 0) { // Check every 10 messages
                        Thread.sleep(10); // Small pause to allow other tasks
                    }
                }
                
                // If we have a batch to send
                if (batch.length() > 0) {
                    // Format and send the batch
                    String formattedMessage = "```ansi\n" + batch.toString() + "\n```";
                    
                    // Final check on message length
                    if (formattedMessage.length() > MAX_DISCORD_MESSAGE_LENGTH) {
                        // Truncated size is at most 8 + 1890 + 8 = 1906 characters, still under
                        // Discord's 2000 limit.
                        formattedMessage = "```ansi\n" + batch.toString().substring(0, Math.min(1890, batch.length())) + "\n...\n```";
                    }
                    
                    // Send the message with error handling
                    discordChannel.sendMessage(formattedMessage).queue(
                        null,
                        failure -> {
                            // Log the error but don't retry to avoid blocking
                            System.err.println("MineTro: Failed to send log batch to Discord: " + failure.getMessage());
                        }
                    );
                    
                    // Add a small delay between batches to avoid rate limits
                    Thread.sleep(FLUSH_DELAY_MS);
                }
                
            } catch (InterruptedException e) {
                // Stop this flush on interruption so shutdownNow() can end the scheduler thread.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Lines already polled into a failed batch are lost. After a one-second pause the
                // loop goes on with the queue.
                System.err.println("Error in DiscordLogAppender: " + e.getMessage());
                e.printStackTrace();
                // Don't break the queue processing on error
                try {
                    Thread.sleep(1000); // Wait a second before trying again
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    
    /**
     * Removes ANSI escape sequences (such as the console's color codes) from a log line.
     * @param input The input string potentially containing ANSI escape sequences
     * @return The string without ANSI escape sequences, or an empty string for null input
     */
    private String stripAnsiCodes(String input) {
        // A null line becomes empty and is then skipped as blank by flushQueue().
        if (input == null) {
            return "";
        }
        
        // Remove the console color codes
        String result = input
            // Basic colors (0-7)
            .replaceAll("\\u001B\\[0;30;22m", "")  // black
            .replaceAll("\\u001B\\[0;34;22m", "")  // dark blue
            .replaceAll("\\u001B\\[0;32;22m", "")  // dark green
            .replaceAll("\\u001B\\[0;36;22m", "")  // dark aqua
            .replaceAll("\\u001B\\[0;31;22m", "")  // dark red
            .replaceAll("\\u001B\\[0;35;22m", "")  // dark purple
            .replaceAll("\\u001B\\[0;33;22m", "")  // gold / orange
            .replaceAll("\\u001B\\[0;37;22m", "")  // gray
            
            // Bright colors (8-15)
            .replaceAll("\\u001B\\[0;30;1m", "")   // dark gray
            .replaceAll("\\u001B\\[0;34;1m", "")   // blue
            .replaceAll("\\u001B\\[0;32;1m", "")   // green
            .replaceAll("\\u001B\\[0;36;1m", "")   // aqua
            .replaceAll("\\u001B\\[0;31;1m", "")   // red
            .replaceAll("\\u001B\\[0;35;1m", "")   // light purple
            .replaceAll("\\u001B\\[0;33;1m", "")   // yellow
            .replaceAll("\\u001B\\[0;37;1m", "")   // white
            
            // Reset codes
            .replaceAll("\\u001B\\[0;0m", "")       // reset
            .replaceAll("\\u001B\\[m", "")          // reset
            .replaceAll("\\u001B\\[0m", "");       // reset
            
        // Remove any remaining ANSI escape sequences we missed
        result = result.replaceAll("\\u001B\\[[;\\(]*[0-9]*[A-Za-z]", "");
            
        // The catch-all matches only one run of digits, so codes with several parameters rely on
        // the explicit entries above.
        return result;
    }
}
