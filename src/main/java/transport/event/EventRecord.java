/*
 * Immutable value holding an event's code, payload, priority, product data and context, where
 * payload and priority are required and the rest may be null. Equality and hashing cover all five
 * fields, treating two nulls as equal.
 */
package transport.event;

final class EventRecord extends EventBase {

  private final Integer code;
  private final Object payload;
  private final Priority priority;
  private final ProductData productData;
  private final EncodedPayload eventContext;

  EventRecord(
          Integer code,
          Object payload,
          Priority priority,
          ProductData productData,
          EncodedPayload eventContext) {
    this.code = code;
    // A null payload or priority fails at construction with a NullPointerException, so equals and
    // hashCode can dereference them without checks.
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
    this.productData = productData;
    this.eventContext = eventContext;
  }

  @Override
  public Integer code() {
    return code;
  }

  @Override
  public ProductData productData() {
    return productData;
  }

  @Override
  public EncodedPayload eventContext() {
    return eventContext;
  }

  @Override
  public Object payload() {
    return payload;
  }

  @Override
  public Priority priority() {
    return priority;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any EventBase and compares through its accessors, so another EventBase
    // implementation with equal values counts as equal.
    if (o instanceof EventBase) {
      EventBase that = (EventBase) o;
      return (code == null ? that.code() == null : code.equals(that.code()))
          && payload.equals(that.payload())
          && priority.equals(that.priority())
          && (productData == null ? that.productData() == null : productData.equals(that.productData()))
          && (eventContext == null ? that.eventContext() == null : eventContext.equals(that.eventContext()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash, with 0 for a
    // null field; for example, a null code leaves h at 1000003 before the payload step.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : code.hashCode();
    h *= 1000003;
    h ^= payload.hashCode();
    h *= 1000003;
    h ^= priority.hashCode();
    h *= 1000003;
    h ^= (productData == null) ? 0 : productData.hashCode();
    h *= 1000003;
    h ^= (eventContext == null) ? 0 : eventContext.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority
        + ", productData=" + productData + ", eventContext=" + eventContext + "}";
  }
}
