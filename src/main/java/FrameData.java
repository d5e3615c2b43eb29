/**
 * Holds mutable fields with no methods; lastIndex starts at -1.
 */
public final class FrameData {
  byte kind;
  short[] indices;
  byte[] bytes;
  int length;
  long duration;
  short lastIndex = -1;
}
