package jp.norvemex.mb.dmb;

/** Seek-bar progress tick of the play screen (what 1). */
abstract class ProgressHandlerBase extends MessageHandler {
}
