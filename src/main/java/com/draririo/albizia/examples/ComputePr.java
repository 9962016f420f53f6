/*
 * Command-line example that loads an Aralia file into an AlbiStore, turns the selector argument
 * into a set of variable names, builds a BDD over them, computes the failure probability at each
 * requested time and prints the results as XML on standard output, followed by the elapsed time.
 * The times go into a TreeSet, so they are sorted ascending and duplicates collapse. Output goes
 * through an anonymous AlbiResultHandler that the compute object drives with Magnitude, System and
 * Time elements. A second overload writes the same XML layout from a flat array of values indexed
 * by node and time.
 */
package com.draririo.albizia.examples;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDD;
import com.draririo.albizia.api.AlbiBDDManager;
import com.draririo.albizia.api.AlbiComputeFactory;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.parser.XMLEscape;
import com.draririo.albizia.store.Selector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Calculates the probability of failure of a system.
 * The results are generated in XML.
 */
public class ComputePr {

    /**
     * Arguments are a file, a selector and one or more times. The process exits with 2 when
     * loading or computing fails, 0 after computing, and 1 after printing usage. Every path that leaves the
     * checkArgs block falls through to usage.
     */
    public static void main(String[] args) {
        // Create the AlbiStore and load data
        checkArgs:
        if (args.length >= 3){
            File file = new File(args[0]);
            // A missing path or a directory prints this message and then falls out of the labelled
            // block to the usage text.
            if (!file.exists() || !file.isFile()){
                System.err.println("< file> must be exist : " + args[0]);
            } else {
                AlbiStore store = AlbiStore.createStore();
                // A load failure exits with 2 straight away, without printing the usage text.
                if (!store.loadFile(AlbiStore.Format.ARALIA, file)){
                    System.exit(2);
                } else {
                    // create the needed BDDs
                    Set<String> vars = Selector.parseSelector(store, args[1]);
                    // A null set means the selector could not be parsed, so control falls through
                    // to the usage text.
                    if (vars == null) {
                        System.err.println("<select> must be a valid selector : " + args[1]);
                    } else {
                        // Ordered, duplicate-free times: the arguments "3 1 1" give {1.0, 3.0}.
                        Set<Double> times = new TreeSet<Double>();
                        // i is declared outside the loop so the catch can name the argument that
                        // failed: for "f sel 1.0 abc" it reports "abc".
                        int i = 2;
                        try {
                            for (; i < args.length; i++) {
                                times.add( Double.parseDouble(args[i]) );
                            }
                        } catch (NumberFormatException exc) {
                            System.err.println("<time> must be a double floating number : " + args[i]);
                            // Leaves the labelled if, which reaches the usage text and exit code
                            // 1.
                            break checkArgs;
                        }

                        // The timer starts only after the arguments are validated, so the reported
                        // time covers the BDD build, the computation and the XML output.
                        Date beginDate = new Date();

                        // compute tree structure
                        AlbiBDD bdd
                            = AlbiBDDManager.getDefaultBDDManager().createBDD(store);
                        // The BDD must be computed for the selected variables before a compute
                        // object is created on it.
                        bdd.computeBDD(vars);

                        // compute probability of failure
                        AlbiComputePr compute
                            = AlbiComputeFactory.getInstance().createComputePr(store, bdd);
                        // Only the PR magnitude is requested, for the selected systems at the
                        // parsed times.
                        compute.addMagnitudes( AlbiComputePr.PrMagnitude.PR );
                        compute.setSystems(vars);
                        compute.setTimes(times);

                        // The pattern gives scientific notation, so 0.000123 formats as 1.23E-4.
                        // Raising the maximum fraction digits to 10 allows up to ten mantissa
                        // digits.
                        NumberFormat nf = new DecimalFormat("0.###E0");
                        nf.setMaximumFractionDigits(10);
                        nf.setGroupingUsed(false);

                        // compute and display the results
                        try {
                          // A failed verification prints its errors and exits with 2.
                          if (!compute.run()) {
                            // Prints the compute object's error handler; its toString supplies the
                            // text.
                            System.err.println(compute.getErrorHandler());
                            System.exit(2);
                          }
                          displayResult(System.out, nf, compute);
                        } catch (IOException exc) {
                          exc.printStackTrace();
                        }

                        Date endDate = new Date();
                        
                        // Milliseconds are divided by 1000D to give seconds as a double: 1500 ms
                        // prints 1.5.
                        double second = (endDate.getTime() - beginDate.getTime())/1000D;
                        System.out.println("Compute time : " + second);
                        // Exiting here stops a successful run from falling through to the usage
                        // text below.
                        System.exit(0);
                    }
                }
            }
        }
        System.err.println( new StringBuilder().append("Usage :\njava -classpath ").append(Resources.NAME.toLowerCase()).append(".jar ")
                            .append( ComputePr.class.getName()).append(" <file-input> <selector> <time>+\n")
                            .append("  with < file>   : file in aralia format\n")
                            .append("       <select> : variables selector\n")
                            .append("       <time>   : compute at time\n")
                            .toString() );
        System.exit(1);
    }

    /**
     * display the result in a XML format with the interface {@link AlbiResultHandler}.
     * XML encoding take in account from Resources.PROP_XML_ENCODING property.
     * @param stream write the result in this stream
     * @param nf format the output numbers {@link Double}.
     * @param compute the default {@link AlbiComputePr} compute instance.
     *
     */
    private static void displayResult(OutputStream stream, NumberFormat nf, AlbiComputePr compute) throws IOException {
        // Uses the platform default charset. The writer is flushed in endDocument but never
        // closed, so System.out stays open for the timing line.
        OutputStreamWriter out = new OutputStreamWriter(stream);

        AlbiResultHandler resultHandler = new AlbiResultHandler() {
            // Holds the most recent Magnitude param so that the next System element can write it
            // as the type attribute. It is null until then, so a System arriving before any
            // Magnitude would throw NullPointerException.
            Object _magnitude = null;
            // Only MEAN is enabled, so each point gets a value and a mean attribute and nothing
            // else.
            public boolean withDisplay(Displayable dsp) {
                switch (dsp) {
                case MIN : return false;
                case MAX : return false;
                case MEAN: return true;
                case SUM : return false;
                }
                return false;
            }
            public void startDocument() throws IOException {
                out.write("<?xml version='1.0'");
                // The encoding declaration is left out when the property resolves to null or an
                // empty string.
                String xmlEncoding = System.getProperty(Resources.PROP_XML_ENCODING, Resources.PROP_XML_ENCODING_DEFAULT);
                if (xmlEncoding != null && xmlEncoding.length() > 0) {
                    out.write(" encoding='");
                    out.write(xmlEncoding);
                    out.write("'");
                }
                out.write("?>\n");
                out.write("<measures>\n");
            }
            public void startElement(String element, Object param) throws IOException {
                if (element.equals("Magnitude")){
                    _magnitude = param; // save the magnitude
                } else if (element.equals("System")){
                    out.write("  <measure type='");out.write( XMLEscape.toXML(_magnitude.toString()) ); out.write("'");
                    out.write(" system='");out.write( XMLEscape.toXML(param.toString()) ); out.write("'");
                    out.write(">\n");
                } else if (element.equals("Time")){
                    // The time is written with param.toString, not with the NumberFormat.
                    out.write("    <point time='");out.write( param.toString() );out.write("'");
                }
            }
            public void playValue(AlbiResultMagn result) throws IOException {
                out.write(" value='");out.write( Double.toString(result.getValue()) );out.write("'");
                if (withDisplay(AlbiResultHandler.Displayable.MIN)){
                    out.write(" min='");out.write( Double.toString(result.getMinValue()) );out.write("'");
                }
                if (withDisplay(AlbiResultHandler.Displayable.MEAN)){
                    out.write(" mean='");out.write( Double.toString(result.getMeanValue()) );out.write("'");
                }
                if (withDisplay(AlbiResultHandler.Displayable.MAX)){
                    out.write(" max='");out.write( Double.toString(result.getMaxValue()) );out.write("'");
                }
                if (withDisplay(AlbiResultHandler.Displayable.SUM)){
                    out.write(" sum='");out.write( Double.toString(result.getSumValue()) );out.write("'");
                }
            }
            public void endElement(String element, Object param) throws IOException {
                if (element.equals("System")){
                    out.write("  </measure>\n");
                } else if (element.equals("Time")){
                    out.write("/>\n");
                }
            }
            public void endDocument() throws IOException {
                out.write("</measures>\n");
                out.flush();
            }
        };
        // The order Magnitude then System is the nesting the handler relies on, since it reads
        // _magnitude when a System element starts.
        compute.displayResult(resultHandler, Arrays.asList("Magnitude", "System"));
    }

    /**
     * Without the interface {@link AlbiResultHandler}, 
     * the values are read from a flat array indexed by node and time.
     * XML encoding take in account from Resources.PROP_XML_ENCODING property.
     * @param stream write the result in this stream
     * @param nf format the output numbers {@link Double}.
     * @param result the time results.
     * @param times computing at time.
     * @param nodes computing for nodes.
     *
     */
    private static void displayResult(OutputStream stream, NumberFormat nf, double[] result, Set<Double> times, List<AlbiNode> nodes) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(stream);
        out.write("<?xml version='1.0'");
        String xmlEncoding = System.getProperty(Resources.PROP_XML_ENCODING, Resources.PROP_XML_ENCODING_DEFAULT);
        if (xmlEncoding != null && xmlEncoding.length() > 0) {
            out.write(" encoding='");
            out.write(xmlEncoding);
            out.write("'");
        }
        out.write("?>\n");
        out.write("<measures>\n");
        int idxNode = 0;
        // Values are laid out node by node: with 3 times, node 1 at time index 2 is result[1*3+2]
        // = result[5]. The times must be iterated in the same order used to fill the array.
        int nbrTime = times.size();
        for (AlbiNode node : nodes) {
            // The type is fixed to 'Pr'; only the node name is escaped.
            out.write("  <measure type='Pr' system='");out.write( XMLEscape.toXML(node.getName()) );out.write("'>\n");
            int idxTime = 0;
            for (double time : times) {
                out.write("    <point time='");out.write( Double.toString(time) );out.write("'");
                out.write(" value='");out.write( Double.toString(result[idxNode * nbrTime + idxTime]) );out.write("'");
                out.write("/>\n");
                idxTime++;
            }
            out.write("  </measure>\n");
            idxNode++;
        }
        out.write("</measures>\n");
        out.flush();
    }
}
