package base.bus.event;

/**
 * The one event posted on the default EventBus: a type code, an optional action and a payload.
 */
public class EventMessage {
    private final int type;
    private String action;
    private String data;

    public EventMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public String getPayload() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setContent(String content) {
        this.data = content;
    }

    /** The host's answer to a cast request: 13 timeout, 14 denied, 15 allowed. */
    public static class ReplyEvent {
        private final int code;

        public ReplyEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
