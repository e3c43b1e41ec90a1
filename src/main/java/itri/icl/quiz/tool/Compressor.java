package itri.icl.quiz.tool;

/**
 * Held by every Remote for compressed transfers; no request asks for one yet, so it has no members.
 */
public class Compressor {
}
