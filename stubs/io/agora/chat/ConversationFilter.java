package io.agora.chat;

/** Stand-in for the Agora Chat conversation filter (not served). */
public class ConversationFilter {
}
