package fic.pt24kitchen.events;

/**
 * Posted on the bus when a privacy link is tapped; the started activity shows the privacy text.
 */
public class ShowPrivacyEvent {
}
