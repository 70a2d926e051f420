package jp.norvemex.mb.dmb;

/** Playback tick of the confirmation screen (what 1). */
abstract class PlaybackHandler extends MessageHandler {
}
