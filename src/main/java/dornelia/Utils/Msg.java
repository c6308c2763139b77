/*
 * Helpers that turn '&' color codes into chat colors and then send the text to players or command
 * senders. They send plain chat lines, titles, and messages with hover text and an optional click
 * command. sendTitle gets the proxy through Main.getInstance(), so that instance must be set
 * before titles are sent.
 */
package dornelia.Utils;

import dornelia.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Msg {


    public static void send(ProxiedPlayer player, String message) {
        // translateAlternateColorCodes converts an '&' only when a valid color or format character
        // follows it. Any other '&' stays as typed.
        String formattedMessage = ChatColor.translateAlternateColorCodes('&', message);
        player.sendMessage(formattedMessage);
    }

    /**
     * Takes any CommandSender, so the console can be the target as well as a player.
     */
    public static void sendCS(CommandSender sender, String message) {
        String formattedMessage = ChatColor.translateAlternateColorCodes('&', message);
        sender.sendMessage(formattedMessage);
    }

    /**
     * Timings are passed to the Title unchanged. Any scaling, such as CDU.fadeIn, has to happen
     * before this call.
     */
    public static void sendTitle(ProxiedPlayer player, String titleText, String subtitleText, int fadeIn, int stay, int fadeOut) {
        Title title = Main.getInstance().getProxy().createTitle()
                .title(new TextComponent(ChatColor.translateAlternateColorCodes('&', titleText)))
                .subTitle(new TextComponent(ChatColor.translateAlternateColorCodes('&', subtitleText)))
                .fadeIn(fadeIn)
                .stay(stay)
                .fadeOut(fadeOut);

        player.sendTitle(title);
    }

    /**
     * The text, the hover text and the click command are set on one TextComponent. A click runs
     * the command string as given.
     */
    public static void sendClickableMessage(ProxiedPlayer player, String message, String command, String hoverMessage) {
        String formattedMessage = ChatColor.translateAlternateColorCodes('&', message);
        String formattedHoverMessage = ChatColor.translateAlternateColorCodes('&', hoverMessage);

        TextComponent clickableMessage = new TextComponent(formattedMessage);
        clickableMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(formattedHoverMessage).create()));
        clickableMessage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));

        player.sendMessage(clickableMessage);
    }


    /**
     * Builds the same hover message as sendClickableMessage, without a click action.
     */
    public static void sendHoverMessage(ProxiedPlayer player, String message, String hoverMessage) {
        String formattedMessage = ChatColor.translateAlternateColorCodes('&', message);
        String formattedHoverMessage = ChatColor.translateAlternateColorCodes('&', hoverMessage);

        TextComponent hoverableMessage = new TextComponent(formattedMessage);
        hoverableMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(formattedHoverMessage).create()));

        player.sendMessage(hoverableMessage);
    }
}
