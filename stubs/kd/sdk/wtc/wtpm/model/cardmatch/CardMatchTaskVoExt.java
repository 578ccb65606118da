// Stand-in for the extension SDK's view of a card-match task (kd.sdk), as handed to card-match plug-ins.
package kd.sdk.wtc.wtpm.model.cardmatch;

public interface CardMatchTaskVoExt {
}
