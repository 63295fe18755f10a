/*
 * Collects a site's chat channels and their messages. ChatChannelWrapper and ChatMessageWrapper
 * each mirror one JSON response. addMessages files one channel's name and its messages under the
 * channel id in two maps. Channels are listed through chatRoomDetails, in insertion order, and
 * their messages are then read by id from messages.
 */
package com.next.vula.templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.Getter;

//the chat channels of a site with their messages

public class ChatRoom implements ToolAPI, Serializable {
    public static final String TOOL_STRING_ID = "sakai.chat".toLowerCase();
    /**
     * Channel id to channel name, in the order the channels were added.
     */
    private HashMap<String, String> chatRoomDetails = new LinkedHashMap<>();
    /**
     * Channel id to its messages, newest first as fetched.
     */
    private HashMap<String, ArrayList<ChatMessage>> messages = new HashMap<>();

    /**
     * Both maps use the same key, so a channel's name and its messages stay paired. Adding an id
     * again replaces both values, but LinkedHashMap keeps the channel at its first position.
     */
    public void addMessages(String channelID, String channelName, ArrayList<ChatMessage> channelMessages) {
        chatRoomDetails.put(channelID, channelName);
        messages.put(channelID, channelMessages);
    }

    public HashMap<String, String> getChatRoomDetails() {
        return chatRoomDetails;
    }

    /**
     * Null for an id that was never added.
     */
    public ArrayList<ChatMessage> getMessages(String channelID) {
        return messages.get(channelID);
    }

    /**
     * Tests the message map, so a channel added with an empty list still makes the room non-empty.
     */
    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Getter
    public static class ChatMessage implements Serializable {
        private String id;
        private String ownerDisplayId;
        private String ownerDisplayName;
        private String body;
        /**
         * Epoch in milliseconds.
         */
        private long messageDate;
    }

    /**
     * /direct/chat-message.json, with chat-message_collection renamed to chat_message_collection.
     */
    public static class ChatMessageWrapper {
        private ArrayList<ChatMessage> chat_message_collection;

        public ArrayList<ChatMessage> getChatMessages() {
            return chat_message_collection;
        }
    }

    /**
     * /direct/chat-channel.json, with chat-channel_collection renamed to chat_channel_collection.
     */
    public static class ChatChannelWrapper {
        private ArrayList<ChatChannel> chat_channel_collection;

        /**
         * Ids come back in the order of the response's channel list, and a null collection throws
         * here.
         */
        public ArrayList<String> getChannelIds() {
            ArrayList<String> ids = new ArrayList<>();
            for (ChatChannel channel : chat_channel_collection) {
                ids.add(channel.id);
            }
            return ids;
        }

        /**
         * Linear scan where the first channel with this id wins. Null when no channel matches.
         */
        public String getChannelName(String channelID) {
            for (ChatChannel channel : chat_channel_collection) {
                if (channel.id.equals(channelID)) {
                    return channel.title;
                }
            }
            return null;
        }
    }

    /**
     * Private, so it is reached only through ChatChannelWrapper's two lookups.
     */
    private static class ChatChannel {
        private String id;
        private String title;
    }
}
