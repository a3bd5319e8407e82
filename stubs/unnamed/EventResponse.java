// Stand-in for an event tracking service's answer.
package unnamed;

public class EventResponse {
}
