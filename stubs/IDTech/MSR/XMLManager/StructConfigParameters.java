// Stand-in for the IDTech UniMag SDK's audio settings: base.device.uniMag only receives it, so it
// holds nothing.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
