/**
 * Decodes one script operation from a BinaryBuffer. create seeks the resource's buffer to base
 * plus offset, derives the operation type from where offset falls among thresholds, and passes the
 * positioned buffer to the constructor. The constructor reads a byte count and that many operand
 * shorts, then a payload whose layout depends on the type, storing it in the shared public fields.
 * Fields a type does not read keep their Java defaults.
 */
public final class ScriptOp {
   public int type;
   public short[] operands;
   public boolean disabled;
   public String name;
   public String extra;
   public short first;
   public short second;
   public short third;
   public int value;
   public int count;
   public boolean flag;
   public int offset;
   public int limit;
   public short[] values;

   /**
    * Reads strictly in stream order from the buffer's current position, so each case must consume
    * exactly its record's bytes or every later field shifts; position is accepted but not stored.
    */
   private ScriptOp(BinaryBuffer buffer, int type, short position) {
      this.type = type;
      // A Java byte is signed, so a count byte above 127 reads as negative and the array
      // allocation throws.
      byte operandCount = buffer.readByte();
      this.operands = new short[operandCount];

      for(int index = 0; index < operandCount; ++index) {
         this.operands[index] = buffer.readShort();
      }

      // Types with no payload case, including 26 when offset passes every threshold create checks,
      // read nothing after the operands.
      switch(this.type) {
      case 0:
         // Each of the three shorts is preceded by a byte that is read only to skip it.
         buffer.readByte();
         this.first = buffer.readShort();
         buffer.readByte();
         this.second = buffer.readShort();
         buffer.readByte();
         this.third = buffer.readShort();
         break;
      case 1:
         this.flag = buffer.readBoolean();
         break;
      case 2:
         this.value = buffer.readShort();
         this.count = buffer.readByte();
         this.offset = buffer.readShort();
         this.limit = buffer.readShort();
         break;
      case 3:
         this.offset = buffer.readShort();
         this.value = buffer.readByte();
         this.flag = buffer.readBoolean();
         break;
      case 4:
      case 5:
      case 9:
      case 10:
      case 13:
      case 15:
      case 16:
      case 17:
      default:
         break;
      case 6:
         this.value = buffer.readByte();
         this.count = buffer.readByte();
         this.name = Timer.readString(buffer, null).toString();
         break;
      case 7:
         this.value = buffer.readByte();
         this.name = Timer.readString(buffer, null).toString();
         break;
      case 8:
         this.value = buffer.readByte();
         this.name = Timer.readString(buffer, null).toString();
         // Same signed-byte count rule as the operand count above.
         byte valueCount = buffer.readByte();
         this.values = new short[valueCount];

         for(int index = 0; index < valueCount; ++index) {
            this.values[index] = buffer.readShort();
         }

         this.flag = buffer.readBoolean();
         break;
      case 11:
      case 12:
         buffer.readByte();
         this.first = buffer.readShort();
         break;
      case 14:
         this.value = buffer.readByte();
         break;
      case 18:
      case 19:
         this.name = Timer.readString(buffer, null).toString();
         break;
      case 20:
         this.value = buffer.readInt();
         break;
      case 21:
         this.name = Timer.readString(buffer, null).toString();
         buffer.readByte();
         this.first = buffer.readShort();
         break;
      case 22:
         this.value = buffer.readByte();
         break;
      case 23:
         this.value = buffer.readByte();
         this.name = Timer.readString(buffer, null).toString();
         this.extra = Timer.readString(buffer, null).toString();
         break;
      case 24:
      case 25:
         this.value = buffer.readByte();
         this.flag = buffer.readBoolean();
      }

   }

   /**
    * Example: thresholds starting {10, 20} with offset 15 pass index 0 and stop at index 1, giving
    * type 1; an offset at or above all of the first 26 thresholds gives 26. The seek must come
    * first because the constructor reads from the current position.
    */
   public static final ScriptOp create(Resource resource, short[] thresholds, int base, int offset) {
      int type = 0;
      ((BinaryBuffer)resource.data).seek(base + offset);

      // The op type is the index of the first threshold above the offset
      for(; type < 26 && offset >= thresholds[type]; ++type) {
         ;
      }

      return new ScriptOp((BinaryBuffer)resource.data, type, (short)offset);
   }
}
