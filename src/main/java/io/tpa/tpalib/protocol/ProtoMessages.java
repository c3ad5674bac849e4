/*
 * Defines the messages sent to the server, each with its own encoder over CodedOutput. LogPayload
 * is the envelope: it holds at most one of each nested message plus a user id, a locale and a
 * sample rate. Each message writes only the fields that differ from their defaults, each under a
 * fixed field number. Its size method uses the same conditions, so the computed size matches the
 * bytes written. Constructors call reset or clear to set every field to its default, and repeated
 * fields default to shared zero-length arrays from emptyArray.
 */
package io.tpa.tpalib.protocol;

import io.tpa.tpalib.protocol.wire.CodedOutput;
import io.tpa.tpalib.protocol.wire.MessageBase;
import io.tpa.tpalib.protocol.wire.ProtoDefaults;
import io.tpa.tpalib.protocol.wire.ProtoLocks;

import java.io.IOException;
import java.util.Arrays;

public interface ProtoMessages {
	
    /**
     * Each nested message is optional and counts as present only when it is non-null. A payload
     * built by LogManager, for example, carries only a batch in field 2, a heartbeat in field 3 or
     * a log line in field 4.
     */
    public static final class LogPayload extends MessageBase {

        public LogPayload() {
            reset();
        }
        public Feedback feedback;
        public LogBatch batch;
        public Heartbeat heartbeat;
        public LogLine logLine;
        /**
         * String fields default to the empty string rather than null. writeTo and
         * getSerializedSize call equals on them, so they must stay non-null.
         */
        public String userId;
        public String locale;
        public Report report;
        /**
         * Zero counts as absent. Only a value whose bit pattern differs from positive 0.0 is
         * written as field 8.
         */
        public double sampleRate;
        public EventBatch events;
        public Tag tag;
      /**
       * Restores every default, including cachedSize of -1, and returns this so calls can be
       * chained.
       */
      public LogPayload reset() {
        feedback = null;
        batch = null;
        heartbeat = null;
        logLine = null;
        userId = "";
        locale = "";
        report = null;
        sampleRate = 0.0;
        events = null;
        tag = null;
        cachedSize = -1;
        return this;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          // Fields are written in ascending field-number order, 1 through 10, each behind the same
          // presence test that getSerializedSize uses.
          if (this.feedback != null) {
            output.writeMessage(1, this.feedback);
          }
          if (this.batch != null) {
            output.writeMessage(2, this.batch);
          }
          if (this.heartbeat != null) {
            output.writeMessage(3, this.heartbeat);
          }
          if (this.logLine != null) {
            output.writeMessage(4, this.logLine);
          }
          if (!this.userId.equals("")) {
            output.writeString(5, this.userId);
          }
          if (!this.locale.equals("")) {
            output.writeString(6, this.locale);
          }
          if (this.report != null) {
            output.writeMessage(7, this.report);
          }
          // Comparing raw bits rather than using == means -0.0 and NaN count as set and are
          // written; only exact positive zero is skipped.
          if (Double.doubleToLongBits(this.sampleRate) != Double.doubleToLongBits(0.0)) {
            output.writeDouble(8, this.sampleRate);
          }
          if (this.events != null) {
            output.writeMessage(9, this.events);
          }
          if (this.tag != null) {
            output.writeMessage(10, this.tag);
          }
          // Output from the base class follows the declared fields, and getSerializedSize starts
          // from super.getSerializedSize to count it.
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          // The size is the base size plus exactly the fields that writeTo emits, so it stays
          // equal to the encoded length. A presence condition changed in one method must be
          // changed in the other.
          int size = super.getSerializedSize();
          if (this.feedback != null) {
            size += CodedOutput.computeMessageSize(1, this.feedback);
          }
          if (this.batch != null) {
            size += CodedOutput.computeMessageSize(2, this.batch);
          }
          if (this.heartbeat != null) {
            size += CodedOutput.computeMessageSize(3, this.heartbeat);
          }
          if (this.logLine != null) {
            size += CodedOutput.computeMessageSize(4, this.logLine);
          }
          if (!this.userId.equals("")) {
            size += CodedOutput.computeStringSize(5, this.userId);
          }
          if (!this.locale.equals("")) {
            size += CodedOutput.computeStringSize(6, this.locale);
          }
          if (this.report != null) {
            size += CodedOutput.computeMessageSize(7, this.report);
          }
          if (Double.doubleToLongBits(this.sampleRate) != Double.doubleToLongBits(0.0)) {
            size += CodedOutput.computeDoubleSize(8, this.sampleRate);
          }
          if (this.events != null) {
            size += CodedOutput.computeMessageSize(9, this.events);
          }
          if (this.tag != null) {
            size += CodedOutput.computeMessageSize(10, this.tag);
          }
          return size;
        }
      }
    public static final class Feedback extends MessageBase {

        public Feedback() {
            reset();
        }
        public String model;
        public String comment;
        public String manufacturer;
        public String mimeType;
        /**
         * Defaults to the shared empty byte array. Presence is tested by content with
         * Arrays.equals, so any zero-length array also counts as empty.
         */
        public byte[] image;
      public Feedback reset() {
        model = "";
        comment = "";
        manufacturer = "";
        mimeType = "";
        image = ProtoDefaults.EMPTY_BYTES;
        cachedSize = -1;
        return this;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          if (!this.model.equals("")) {
            output.writeString(1, this.model);
          }
          if (!this.comment.equals("")) {
            output.writeString(2, this.comment);
          }
          if (!this.manufacturer.equals("")) {
            output.writeString(3, this.manufacturer);
          }
          if (!this.mimeType.equals("")) {
            output.writeString(4, this.mimeType);
          }
          // A one-byte image passes this test and is written as field 5; a zero-length image is
          // skipped, whether or not it is the shared instance.
          if (!Arrays.equals(this.image, ProtoDefaults.EMPTY_BYTES)) {
            output.writeBytes(5, this.image);
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          if (!this.model.equals("")) {
            size += CodedOutput.computeStringSize(1, this.model);
          }
          if (!this.comment.equals("")) {
            size += CodedOutput.computeStringSize(2, this.comment);
          }
          if (!this.manufacturer.equals("")) {
            size += CodedOutput.computeStringSize(3, this.manufacturer);
          }
          if (!this.mimeType.equals("")) {
            size += CodedOutput.computeStringSize(4, this.mimeType);
          }
          if (!Arrays.equals(this.image, ProtoDefaults.EMPTY_BYTES)) {
            size += CodedOutput.computeBytesSize(5, this.image);
          }
          return size;
        }
      }
    public static final class LogBatch extends MessageBase {

        public LogBatch() {
            reset();
        }
        public String name;
        public String version;
        /**
         * LogManager stores the device properties here. Each element becomes its own occurrence of
         * field 3, not one packed list.
         */
        public KeyValue[] entries;
      public LogBatch reset() {
        name = "";
        version = "";
        entries = KeyValue.emptyArray();
        cachedSize = -1;
        return this;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          if (!this.name.equals("")) {
            output.writeString(1, this.name);
          }
          if (!this.version.equals("")) {
            output.writeString(2, this.version);
          }
          // A null array or a null element is skipped. For example, an array of three with one
          // null slot emits two field 3 messages.
          if (this.entries != null && this.entries.length > 0) {
            for (int i = 0; i < this.entries.length; i++) {
              KeyValue element = this.entries[i];
              if (element != null) {
                output.writeMessage(3, element);
              }
            }
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          if (!this.name.equals("")) {
            size += CodedOutput.computeStringSize(1, this.name);
          }
          if (!this.version.equals("")) {
            size += CodedOutput.computeStringSize(2, this.version);
          }
          if (this.entries != null && this.entries.length > 0) {
            for (int i = 0; i < this.entries.length; i++) {
              KeyValue element = this.entries[i];
              if (element != null) {
                size += CodedOutput.computeMessageSize(3, element);
              }
            }
          }
          return size;
        }
      }
    /**
     * Has no fields and overrides neither writeTo nor getSerializedSize, so its encoding is
     * whatever MessageBase produces. Inside LogPayload its presence is signalled only by field 3
     * being non-null.
     */
    public static final class Heartbeat extends MessageBase {

        public Heartbeat() {
            reset();
        }
      public Heartbeat reset() {
        cachedSize = -1;
        return this;
      }
      }
    public static final class LogLine extends MessageBase {

        public LogLine() {
            reset();
        }
        /**
         * When LogManager fills this in, it holds a LogLevel constant name such as DEBUG or ERROR.
         */
        public String level;
        public String message;
        public String tag;
      public LogLine reset() {
        level = "";
        message = "";
        tag = "";
        cachedSize = -1;
        return this;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          // Example: level INFO, message hi and an empty tag write fields 1 and 2 only, and the
          // tag field is left out.
          if (!this.level.equals("")) {
            output.writeString(1, this.level);
          }
          if (!this.message.equals("")) {
            output.writeString(2, this.message);
          }
          if (!this.tag.equals("")) {
            output.writeString(3, this.tag);
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          if (!this.level.equals("")) {
            size += CodedOutput.computeStringSize(1, this.level);
          }
          if (!this.message.equals("")) {
            size += CodedOutput.computeStringSize(2, this.message);
          }
          if (!this.tag.equals("")) {
            size += CodedOutput.computeStringSize(3, this.tag);
          }
          return size;
        }
      }
    public static final class Report extends MessageBase {

        public Report() {
            reset();
        }
        public String name;
        public String version;
        public KeyValue[] entries;
        /**
         * On the wire, every field 3 entry is written before any field 4 chunk, because the two
         * loops run in that order.
         */
        public Chunk[] chunks;
      public Report reset() {
        name = "";
        version = "";
        entries = KeyValue.emptyArray();
        chunks = Chunk.emptyArray();
        cachedSize = -1;
        return this;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          if (!this.name.equals("")) {
            output.writeString(1, this.name);
          }
          if (!this.version.equals("")) {
            output.writeString(2, this.version);
          }
          if (this.entries != null && this.entries.length > 0) {
            for (int i = 0; i < this.entries.length; i++) {
              KeyValue element = this.entries[i];
              if (element != null) {
                output.writeMessage(3, element);
              }
            }
          }
          if (this.chunks != null && this.chunks.length > 0) {
            for (int i = 0; i < this.chunks.length; i++) {
              Chunk element = this.chunks[i];
              if (element != null) {
                output.writeMessage(4, element);
              }
            }
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          if (!this.name.equals("")) {
            size += CodedOutput.computeStringSize(1, this.name);
          }
          if (!this.version.equals("")) {
            size += CodedOutput.computeStringSize(2, this.version);
          }
          if (this.entries != null && this.entries.length > 0) {
            for (int i = 0; i < this.entries.length; i++) {
              KeyValue element = this.entries[i];
              if (element != null) {
                size += CodedOutput.computeMessageSize(3, element);
              }
            }
          }
          if (this.chunks != null && this.chunks.length > 0) {
            for (int i = 0; i < this.chunks.length; i++) {
              Chunk element = this.chunks[i];
              if (element != null) {
                size += CodedOutput.computeMessageSize(4, element);
              }
            }
          }
          return size;
        }
      }
    /**
     * A pair of strings that LogBatch, Report and EventBatch carry as their repeated field 3.
     */
    public static final class KeyValue extends MessageBase {

        public KeyValue() {
            clear();
        }
        public String key;
        public String value;
      /**
       * Named clear rather than reset, as in Chunk, but it does the same job of restoring
       * defaults.
       */
      public KeyValue clear() {
        key = "";
        value = "";
        cachedSize = -1;
        return this;
      }
      /**
       * Volatile, so a thread that reads a non-null value also sees the array built under the
       * lock.
       */
      private static volatile KeyValue[] cache;
      /**
       * Returns one shared zero-length array. The first caller creates it under ProtoLocks.LOCK,
       * and the inner null check stops a thread that waited on the lock from creating a second
       * one. Sharing exposes no contents, because a zero-length array has no slots.
       */
      public static KeyValue[] emptyArray() {
        if (cache == null) {
          synchronized (ProtoLocks.LOCK) {
            if (cache == null) {
              cache = new KeyValue[0];
            }
          }
        }
        return cache;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          // The key is always written, even when empty, unlike the value and the string fields of
          // the other messages. An empty key still produces a field 1 entry.
          output.writeString(1, this.key);
          if (!this.value.equals("")) {
            output.writeString(2, this.value);
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          size += CodedOutput.computeStringSize(1, this.key);
          if (!this.value.equals("")) {
            size += CodedOutput.computeStringSize(2, this.value);
          }
          return size;
        }
      }
    public static final class Tag extends MessageBase {

        /**
         * There is no constructor or reset here, so name starts as null. It must be assigned
         * before writeTo or getSerializedSize, both of which call equals on it.
         */
        public String name;
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          if (!this.name.equals("")) {
            output.writeString(1, this.name);
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          if (!this.name.equals("")) {
            size += CodedOutput.computeStringSize(1, this.name);
          }
          return size;
        }
      }
    public static final class EventBatch extends MessageBase {

        /**
         * As in Tag, no defaults are set. name and version must be assigned non-null strings
         * before serializing, while a null events array is skipped and timestamp starts at 0.
         */
        public String name;
        public String version;
        public KeyValue[] events;
        public long timestamp;
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          if (!this.name.equals("")) {
            output.writeString(1, this.name);
          }
          if (!this.version.equals("")) {
            output.writeString(2, this.version);
          }
          if (this.events != null && this.events.length > 0) {
            for (int i = 0; i < this.events.length; i++) {
              KeyValue element = this.events[i];
              if (element != null) {
                output.writeMessage(3, element);
              }
            }
          }
          // A zero timestamp counts as absent; any other value, negative ones included, is written
          // as int64 field 5. This message does not use field number 4.
          if (this.timestamp != 0L) {
            output.writeInt64(5, this.timestamp);
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          if (!this.name.equals("")) {
            size += CodedOutput.computeStringSize(1, this.name);
          }
          if (!this.version.equals("")) {
            size += CodedOutput.computeStringSize(2, this.version);
          }
          if (this.events != null && this.events.length > 0) {
            for (int i = 0; i < this.events.length; i++) {
              KeyValue element = this.events[i];
              if (element != null) {
                size += CodedOutput.computeMessageSize(3, element);
              }
            }
          }
          if (this.timestamp != 0L) {
            size += CodedOutput.computeInt64Size(5, this.timestamp);
          }
          return size;
        }
      }
    public static final class Chunk extends MessageBase {

        public Chunk() {
            clear();
        }
        public String label;
        /**
         * Like Feedback.image, it is compared by content against the empty array, so only
         * non-empty data is written as field 2.
         */
        public byte[] data;
      public Chunk clear() {
        label = "";
        data = ProtoDefaults.EMPTY_BYTES;
        cachedSize = -1;
        return this;
      }
      private static volatile Chunk[] cache;
      /**
       * Works like KeyValue.emptyArray, with its own cached array but the same shared lock.
       */
      public static Chunk[] emptyArray() {
        if (cache == null) {
          synchronized (ProtoLocks.LOCK) {
            if (cache == null) {
              cache = new Chunk[0];
            }
          }
        }
        return cache;
      }
        @Override
        public void writeTo(CodedOutput output) throws IOException {
          // Like KeyValue.key, the label is written unconditionally, so every chunk carries field
          // 1 even when its label is empty.
          output.writeString(1, this.label);
          if (!Arrays.equals(this.data, ProtoDefaults.EMPTY_BYTES)) {
            output.writeBytes(2, this.data);
          }
          super.writeTo(output);
        }
        @Override
        protected int getSerializedSize() {
          int size = super.getSerializedSize();
          size += CodedOutput.computeStringSize(1, this.label);
          if (!Arrays.equals(this.data, ProtoDefaults.EMPTY_BYTES)) {
            size += CodedOutput.computeBytesSize(2, this.data);
          }
          return size;
        }
      }
    }
