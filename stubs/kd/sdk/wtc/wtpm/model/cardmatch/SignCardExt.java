// Stand-in for the extension SDK's view of a punch (kd.sdk), as handed to card-match plug-ins.
package kd.sdk.wtc.wtpm.model.cardmatch;

public interface SignCardExt {
}
