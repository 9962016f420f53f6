package com.draririo.albizia.parser.itemtoolkit.tablereader;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionMissionTime;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.parser.itemtoolkit.ITKException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

public class ITKFMReader extends ITKTableReader {

    //region PUBLIC METHODS
    //Construtor
    public ITKFMReader(Workbook base, AlbiErrorHandler error, Map<Integer, Boolean> mapIDSystemToUncertainty) throws IOException {
        super(base, error);
        _mapIDSystemToActivateUncertainty = mapIDSystemToUncertainty;
    }

    //Accessors
    public Map<String, ITKFailureMode> getMapNameToFM() { return _mapNameToFM; }
    /**
     * This table name appears in every error this reader reports.
     */
    @Override
    public String getIDTable() { return "FT_Failure_Models"; }
    //endregion PUBLIC METHODS

    //----------------------------OVERRIDES METHODS----------------------------------

    //region PUBLIC METHODS (OVERRIDES)
    /**
     * method used in the abstract class ITKTableReader to do the good treatment for the row
     * in this case, the treatment is the due put into Map the FailureMode
     * @param row the row to do the treatment on
     */
    @Override
    public void doTreatmentRow(Row row) throws IOException {
        //we get information for FailureMode and create it
        int systemID = getIntValue(row, "System ID");
        // The name is the map key. A later row with the same name replaces the earlier failure
        // mode but keeps the first row's position in the LinkedHashMap.
        String name = getStringValue(row, "Name");
        String description = getStringValue(row, "Description");
        // Rows with no Name or Type are skipped after these reads. A system missing from the
        // uncertainty map, or mapped to false, gets constant parameters.
        String typeStr = getStringValue(row, "Type");

        //if the name is null, then it's not a true row => skip it
        if (name == null || typeStr == null) return;

        //get boolean which indicate for the system if we activate uncertainty
        boolean withUncertainty = _mapIDSystemToActivateUncertainty.containsKey(systemID) &&
                _mapIDSystemToActivateUncertainty.get(systemID);

        //we create the expression (all good is happens in this method :p)
        Expression expression = createExpression(row, typeStr, name, withUncertainty);

        //then create the failure mode
        ITKFailureMode fm = new ITKFailureMode(name, description, expression);
        //and put it into the Map
        _mapNameToFM.put(name, fm);
    }
    //endregion PUBLIC METHODS - OVERRIDES

    //------------------------PRIVATE METHODS---------------------------------------

    //region PRIVATE METHODS
    /**
     * method which create the Expression of the FM behavior
     * we use the type to found the good Type in the map
     * @param row the row to treat
     * @param typeStr type in the row
     * @param nameFM ( to inofrm the user if error)
     * @return Expression which can be used into the parser of albizia
     */
    private Expression createExpression(Row row, String typeStr, String nameFM, boolean withUncertainty) {
        //in this case, there is specific period test method
        if (typeStr.equals("PERIODICTEST")) return createPeriodicTestExpr(row, typeStr, nameFM, withUncertainty);

        ExpressionBuiltIn.Type type;
        //first, we get the type we want to give on the expression built in
        type = _mapStrFMToType.get(typeStr);
        //if we have a failure mode which is not in the map, then we have to alert the user
        if (type == null) {
            // An unknown type is reported and the row falls back to EXP with a fixed lambda of
            // 1.0E-03. The row's own values are ignored, which gives the same law as DEFAULT_FM.
            _error.addError(new ITKException(true, getIDTable(), row.getRowNum(),
                    Resources.formatMsg("ITEMTOOLKIT_LAW_NOT_AVAILABLE", typeStr, nameFM)));
            type = ExpressionBuiltIn.Type.EXP;
        } else if (type == ExpressionBuiltIn.Type.DRM) {
            //if the mttr is 0 we have other formula
            double mttr = getDoubleValue(row, "DORMANT-MTTR");
            // An exact zero switches to EXPDRM. It reads the same three columns and adds mission
            // time as a fourth argument.
            if (mttr == 0) {type = ExpressionBuiltIn.Type.EXPDRM;}
        }

        //we define mission time
        ExpressionMissionTime missionTime = new ExpressionMissionTime();

        //create the list of parameters of type
        List<Expression> args = new ArrayList<>();
        // There is no default case. A type not listed here would be built with an empty argument
        // list.
        switch (type) {
            case EXP:
                //EXP 2 parameters, the first is the lambda, the second the mission time
                Expression paramLambda = new ExpressionConstant(1.0E-03);
                args.add(0,paramLambda);
                args.add(1, missionTime);

                break;
            case  CST:
                //if FIXED then we need two expression builtIn
                if (!typeStr.equals("FIXED")) {
                    // For NORMAL, GAMMA, BETA, LOGNORMAL and UNIFORM the first argument is the
                    // random deviate. All of them are handled by createUncertaintyForEvent, so its
                    // null return is not reached from here.
                    args.add(0,createUncertaintyForEvent(row, typeStr, withUncertainty));
                    args.add(1, new ExpressionConstant(0.0));
                } else {
                    // Order matters: unavailability first, then failure frequency.
                    Expression paramCst1 = createExpression(row, "FIXED-Unavailability", withUncertainty);
                    Expression paramCst2 = createExpression(row, "FIXED-Failure Frequency", withUncertainty);

                    args.add(0,paramCst1);
                    args.add(1,paramCst2);
                }
                break;
            case GLM:
                //GLM 4 parameters
                Expression paramGLM1;
                Expression paramGLM2;

                //if it's rate we get directly input
                if (typeStr.equals("RATE")) {
                    paramGLM1 = createExpression(row, "RATE-Failure Rate", withUncertainty);
                    paramGLM2 = createExpression(row, "RATE-Repair Rate", withUncertainty);
                } else {
                  //else from the mttf and mttr we deduce the failure and repair rate
                  paramGLM1 = createExpression(row, "MTTF-MTTF", withUncertainty, true);
                  paramGLM2 = createExpression(row, "MTTF-MTTR", withUncertainty, true);
                }

                //the first parameter is always 0
                args.add(0,new ExpressionConstant(0.0));
                args.add(1, paramGLM1);
                args.add(2, paramGLM2);
                args.add(3, missionTime);

                break;
            case DRM:
                //DRM has three parameters (lambda, period, mttr)
                Expression paramDor1 = createExpression(row, "DORMANT-Failure Rate", withUncertainty);
                Expression paramDor2 = createExpression(row, "DORMANT-MTTR", withUncertainty);
                Expression paramDor3 = createExpression(row, "DORMANT-Inspection Interval", withUncertainty);

                args.add(0,paramDor1);
                // The argument order is failure rate, inspection interval, MTTR, which differs
                // from the order the columns are read.
                args.add(1, paramDor3);
                args.add(2, paramDor2);

                break;
            case EXPDRM:
                //EXPDRM has four parameters lambda, period, mttr and mission time
                Expression paramExpDor1 = createExpression(row, "DORMANT-Failure Rate", withUncertainty);
                Expression paramExpDor2 = createExpression(row, "DORMANT-MTTR", withUncertainty);
                Expression paramExpDor3 = createExpression(row, "DORMANT-Inspection Interval", withUncertainty);

                args.add(0,paramExpDor1);
                args.add(1, paramExpDor3);
                args.add(2, paramExpDor2);
                args.add(3, missionTime);

                break;
            case WEB:
                //Weibull 4 parameters, Eta, Beta, gamma and mission time
                Expression paramWeb1 = createExpression(row, "WEIBULL-Characteristic Life", withUncertainty);
                Expression paramWeb2 = createExpression(row, "WEIBULL-Slope", withUncertainty);
                Expression paramWeb3 = createExpression(row, "WEIBULL-Location", withUncertainty);

                args.add(0,paramWeb1);
                args.add(1, paramWeb2);
                args.add(2, paramWeb3);
                args.add(3, missionTime);

                break;
        }
        return new ExpressionBuiltIn(type, args);
    }

    /**
     * Method which create the Expression of the value of a column
     * if the uncertainty is activated and a known distribution is given, it is a random deviate,
     * otherwise a constant; with inverse, the expression is 1/value
     */
    private Expression createExpression(Row row, String colName, boolean withUncertainty, boolean inverse) {
        // Inspection Interval is always a constant, even when uncertainty is on. With inverse, a
        // value of 0 gives Infinity (double division, no exception); for example, MTTF 1000
        // becomes a rate of 0.001.
        if (!withUncertainty || colName.equals("DORMANT-Inspection Interval")) {
            double val = getDoubleValue(row, colName);
            return new ExpressionConstant(inverse ? 1/val : val);
        }

        //value
        double val1 = getDoubleValue(row, colName);
        //the standard deviation
        double val2 = getDoubleValue(row, createListPossibleColNames(colName, "StD"));
        //Interpretation to know if it's Alpha Beta or Mean StdDev
        String interp = getStringValue(row, createListPossibleColNames(colName, "Interpretation"));
        //and the type of distribution
        String distrib = getStringValue(row, createListPossibleColNames(colName, "Distribution"));

        Expression expr = createRandomDeviateExpr(val1, val2, interp, distrib);
        if (expr != null) {
            if (inverse) {
                // The inverse applies to each sampled value (1 divided by the deviate). The
                // deviate is not rebuilt with inverted parameters.
                return new ExpressionFunction(ExpressionFunction.Type.DIV, new ExpressionConstant(1), expr);
            } else {
                return expr;
            }

        }

        // Fallback when no random deviate could be built: the distribution is unknown or missing,
        // or it is NLOG, which always returns null. The column value is then used as a constant.
        return new ExpressionConstant(inverse ? 1/val1 : val1);
    }

    private Expression createExpression(Row row, String colName, boolean withUncertainty) {
        return createExpression(row, colName, withUncertainty, false);
    }

    /**
     * method which depending on the distribution gives the good expression
     */
    private Expression createRandomDeviateExpr(double val1, double val2, String interp, String distrib) {
        // A null or unlisted distribution yields null, so the caller keeps a constant.
        ExpressionRandomDeviate.Type type = _mapStrUncToType.get(distrib);
        if (type == null) return null;

        //we see the doc for the parameters of each type of distribution
        switch (type) {
            case NLOG:
                return createNLogDistrib(val1, val2, type, interp);
            case BETA:
                return createBetaDistrib(val1, val2, type, interp);
            case GAMMA:
                return createGammaDistrib(val1, val2, type, interp);
            default:
                return null;
        }
    }

    /**
     * Always reports an error and returns null, so the caller falls back to a constant. The
     * distrib parameter receives the interpretation string, not the distribution name.
     */
    private Expression createNLogDistrib(double val1, double val2, ExpressionRandomDeviate.Type type, String distrib) {
        _error.addError(new ITKException(true, getIDTable(), getLine(),
                Resources.formatMsg("ITEMTOOLKIT_DISTRIBUTION_NOT_CONVERTIBLE", distrib,
                        type.getExportName(), "Alpha & Beta")));
        return null;
    }

    private Expression createBetaDistrib(double val1, double val2, ExpressionRandomDeviate.Type type, String distrib) {
        List<Expression> args = new ArrayList<>();
        double a,b;
        if ("Mean & StD".equals(distrib)) {
            // Both values must be non-zero, or the result is NaN or Infinity. The variance is the
            // StD squared. Example: mean 0.5 and StD 0.05 give
            // a = (0.125 - 0.00125) / 0.0025 = 49.5 and b = 49.5 * 0.5 / 0.5 = 49.5.
            a = ((1-val1)*Math.pow(val1,2) - val1*Math.pow(val2,2))/Math.pow(val2,2);
            b = (a*(1-val1))/val1;
        } else {
            a = val1;
            b = val2;
        }

        args.add(new ExpressionConstant(a));
        args.add(new ExpressionConstant(b));
        return new ExpressionRandomDeviate(type, args);
    }

    private Expression createGammaDistrib(double val1, double val2, ExpressionRandomDeviate.Type type, String distrib) {
        List<Expression> args = new ArrayList<>();
        double k,b;
        if ("Mean & StD".equals(distrib)) {
            // k * b always equals val1, so the product keeps the mean, and k * b * b is the StD
            // squared. Example: val1 4 and val2 2 give k = 4 and b = 1.
            k = Math.pow(val1,2) / Math.pow(val2,2);
            b = Math.pow(val2,2) / val1;
        } else {
            k = val1;
            b = val2;
        }

        args.add(new ExpressionConstant(k));
        args.add(new ExpressionConstant(b));
        return new ExpressionRandomDeviate(type, args);
    }

    /**
     * method which create the periodic test expression
     */
    private Expression createPeriodicTestExpr(Row row, String typeStr, String nameFM, boolean withUncertainty) {
        //get all the information
        Expression lambda = createExpression(row, "RATE-Failure Rate", withUncertainty);
        ExpressionMissionTime time = new ExpressionMissionTime();
        // The interval, safety coefficient and test efficiency are always constants; only lambda
        // can carry uncertainty. Example: lambda 1e-4, coefficient 1, interval 100, efficiency 0.5
        // and time 250 give 1e-4*50*0.5 + 1e-4*250*0.5 = 0.015.
        ExpressionConstant interval = new ExpressionConstant(getDoubleValue(row, "Test Interval"));
        ExpressionConstant safetyCoeff = new ExpressionConstant(getDoubleValue(row, "Safety Coefficiency"));
        ExpressionConstant testEff = new ExpressionConstant(getDoubleValue(row, "Test Efficiency"));

        //build the formula
        //lambda*coeff*(time mod interval)*eff + lambda*coeff*time*(1-eff)
        ExpressionFunction moduloPart = new ExpressionFunction(ExpressionFunction.Type.MOD,time, interval);
        // The same lambda expression object appears in both products.
        ExpressionFunction leftMultiPart  = new ExpressionFunction(ExpressionFunction.Type.MUL,lambda,
                                                                    safetyCoeff, moduloPart, testEff);
        ExpressionFunction minusEffPart = new ExpressionFunction(ExpressionFunction.Type.SUB,
                                                                new ExpressionConstant(1), testEff);
        ExpressionFunction rightMultiPart = new ExpressionFunction(ExpressionFunction.Type.MUL,lambda,
                                                                    safetyCoeff, time, minusEffPart);
        return new ExpressionFunction(ExpressionFunction.Type.ADD, leftMultiPart, rightMultiPart);
    }

    /**
     * Method which create for an even the uncertainty expression
     * @param row the row in ITK
     * @param typeStr The type of distribution we want
     * @param withUncertainty if this even is link or not to the uncertainty
     * @return the random deviate expression, or null if the type is unknown
     */
    private Expression createUncertaintyForEvent(Row row, String typeStr, boolean withUncertainty) {
        //The list of expression we have to return, then we have to pass this list to ExpressionRandomDeviate
        List<Expression> exprs = new ArrayList<>();
        //the type of deviate
        ExpressionRandomDeviate.Type type;

        if (typeStr.equals("NORMAL")) {
            //normal 2 parameters, mean and stdDev
            type = ExpressionRandomDeviate.Type.NORM;

            exprs.add(createExpression(row, "NORMAL-Mean", withUncertainty));
            exprs.add(createExpression(row, "NORMAL-Scale", withUncertainty));
        } else if (typeStr.equals("GAMMA")) {
            type = ExpressionRandomDeviate.Type.GAMMA;

            exprs.add(createExpression(row, "GAMMA-Scale", withUncertainty));
            exprs.add(createExpression(row, "GAMMA-Shape", withUncertainty));
        } else if (typeStr.equals("BETA")) {
            type = ExpressionRandomDeviate.Type.BETA;
            exprs.add(createExpression(row, "BETA-Beta1", withUncertainty));
            exprs.add(createExpression(row, "BETA-Beta2", withUncertainty));
        } else if (typeStr.equals("LOGNORMAL")) {
            type = ExpressionRandomDeviate.Type.NLOG;

            exprs.add(createExpression(row, "LOGNORMAL-Mean", withUncertainty));
            exprs.add(createExpression(row, "LOGNORMAL-Scale", withUncertainty));
            // The third NLOG argument is always the constant 0.9, whatever the row holds.
            exprs.add(new ExpressionConstant(0.9));
        } else if (typeStr.equals("UNIFORM")) {
            type = ExpressionRandomDeviate.Type.UNIF;

            // UNIFORM reads the LOG-UNIFORM columns. "Upper LImit" must match the sheet header
            // exactly, and addChar and createListPossibleColNames test for that spelling.
            exprs.add(createExpression(row, "LOG-UNIFORM-Lower Limit", withUncertainty));
            exprs.add(createExpression(row, "LOG-UNIFORM-Upper LImit", withUncertainty));
        } else {
            return null;
        }

        //create the uncertainty
        return new ExpressionRandomDeviate(type, exprs);
    }
    //endregion PRIVATE METHODS

    //region PRIVATE UTILS COLUMN NAME
    private final String addChar(String colName) {
        // Inserts a second dash after the prefix. Example: "DORMANT-MTTR" becomes "DORMANT--MTTR"
        // and "LOG-UNIFORM-Lower Limit" becomes "LOG-UNIFORM--Lower Limit". A name without a dash
        // is returned unchanged.
        int idxOfDash;
        if (colName.equals("LOG-UNIFORM-Lower Limit") || colName.equals("LOG-UNIFORM-Upper LImit")) {
            // The LOG-UNIFORM names contain a dash inside the prefix, so the split is placed after
            // "LOG-UNIFORM" instead of at the first dash.
            idxOfDash = "LOG-UNIFORM".length();
        } else {
            idxOfDash = colName.indexOf('-');
        }

        if (idxOfDash == -1) {return colName;} //we don't have to add a character

        StringBuilder sb = new StringBuilder();
        sb.append(colName.substring(0, idxOfDash));
        sb.append('-');
        sb.append(colName.substring(idxOfDash, colName.length()));
        return sb.toString();
    }
    /**
     * method which create possible ColumnNames
     * this method is usefull because the ITK excel is horrible
     * we have some typo on column name so we propose the user tests user bad column names
     */
    private final String[] createListPossibleColNames(String colName, String wantedCol) {
        //on ne peut pas calculer la taille de retour
        //donc on met une taille arbitraire (sachant que les colonnes commencent toutes par le nom souhaité)
        String colNames[] = new String[2];


        // Two candidates are built. Example for "DORMANT-MTTR" and "StD": "DORMANT-MTTR StD" and
        // "DORMANT--MTTR StD".
        StringBuilder sb = new StringBuilder();
        sb.append(colName);
        sb.append(' ');
        sb.append(wantedCol);
        colNames[0] = sb.toString();

        sb = new StringBuilder();
        String doubleDashColName = addChar(colName);
        sb.append(doubleDashColName);
        sb.append(' ');
        sb.append(wantedCol);
        // Only the double-dash candidate for Lower Limit takes the "LImit" spelling:
        // "LOG-UNIFORM--Lower LImit StD".
        if (colName.equals("LOG-UNIFORM-Lower Limit")) {
            colNames[1] = sb.toString().replace("Limit", "LImit");
        } else {
            colNames[1] = sb.toString();
        }

        return colNames;
    }
    //endregion PRIVATE UTILS COLUMN NAME

    //---------------------------PRIVATE VARIABLES-------------------------------------------------

    //region PRIVATE VARIABLES
    /**
     * Map which map the name of the failure mode to the object failure mode
     */
    Map<String, ITKFailureMode> _mapNameToFM = new LinkedHashMap<>();

    Map<Integer, Boolean> _mapIDSystemToActivateUncertainty;
    //endregion PRIVATE VARIABLES

    //----------------------------STATIC VARIABLES--------------------------------------

    //region STATIC VARIABLES
    /**
     * map which map the name of the expression with the enum of Expression's Built-In
     */
    private static Map<String, ExpressionBuiltIn.Type> _mapStrFMToType = new LinkedHashMap<>();
    static{
        // PERIODICTEST is not listed because createExpression handles it before this lookup.
        _mapStrFMToType.put( "FIXED",ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put( "RATE",ExpressionBuiltIn.Type.GLM);
        _mapStrFMToType.put( "DORMANT",ExpressionBuiltIn.Type.DRM);
        // RATE and MTTF both map to GLM and are told apart later by the type string.
        _mapStrFMToType.put( "MTTF",ExpressionBuiltIn.Type.GLM);
        // Both Weibull variants read the same three columns, including Location.
        _mapStrFMToType.put( "WEIBULL - 2 Parameters",ExpressionBuiltIn.Type.WEB);
        _mapStrFMToType.put( "WEIBULL - 3 Parameters",ExpressionBuiltIn.Type.WEB);
        // These distribution names map to CST; the deviate itself is built in
        // createUncertaintyForEvent.
        _mapStrFMToType.put( "NORMAL",ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put( "GAMMA",ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put( "BETA",ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put( "LOGNORMAL",ExpressionBuiltIn.Type.CST);
        _mapStrFMToType.put( "UNIFORM",ExpressionBuiltIn.Type.CST);
    }

    /**
     * map which map the type of an uncertain law put in ITK, with his corresponding
     */
    private static Map<String, ExpressionRandomDeviate.Type> _mapStrUncToType = new LinkedHashMap<>();
    static {
        // Keys are matched exactly and are case-sensitive. Both LogNormal variants map to NLOG,
        // which cannot be converted.
        _mapStrUncToType.put("LogNormal",ExpressionRandomDeviate.Type.NLOG);
        _mapStrUncToType.put("Truncated LogNormal",ExpressionRandomDeviate.Type.NLOG);
        _mapStrUncToType.put("Gamma",ExpressionRandomDeviate.Type.GAMMA);
        _mapStrUncToType.put("Standard Beta",ExpressionRandomDeviate.Type.BETA);
    }
    //endregion  STATIC VARIABLES

    //----------------------------STATIC CLASS --------------------------------------

    //region PUBLIC CLASS - THE FAILURE MODE
    /**
     * class which will represent the failure mode of ITK
     */
    public static class ITKFailureMode {
        /**
         * name of the failure mode
         */
        private String _name;

        /**
         * Description of the FailureMode
         */
        private String _desc;

        /**
         * Expression which will represent the failure mode
         */
        private Expression _law;

        /**
         * the default FailureMode purely arbitrary
         */
        public static final ITKFailureMode DEFAULT_FM = new ITKFailureMode("Auto_Generated_FM",
                "This FailureMode is autogenerated",
                new ExpressionBuiltIn(ExpressionBuiltIn.Type.EXP,
                        new ExpressionConstant(1.0E-03),
                        new ExpressionMissionTime()));

        public ITKFailureMode(String name, String desc, Expression law) {
            _name = name;
            _desc = desc;
            _law = law;
        }

        public String getName() { return _name; }
        public String getDesc() { return _desc; }
        public Expression getLaw() { return _law; }
    }
    //endregion PUBLIC CLASS - THE FAILURE MODE
}
