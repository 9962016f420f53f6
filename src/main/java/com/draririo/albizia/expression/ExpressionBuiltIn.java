/*
 * Implements a fixed set of built-in probability functions for an expression tree. Each Type fixes
 * an export name and an argument count, which the constructor enforces. evaluate() reads the
 * mission time from the last argument of the time-based types, clamps the other arguments into
 * range, and then either applies a closed form or steps a phase model for periodically tested
 * components. prepareCompute can fill a map with periodic-test values for a sorted set of times,
 * and evaluate(double) looks in that map first. getUFIValue, getSingularPoints and
 * addUnreliableTimes use the same argument layout, and printDAG and printXML write the function
 * back out.
 */
package com.draririo.albizia.expression;

import static java.lang.Math.exp;
import static java.lang.Math.pow;

import com.draririo.albizia.Resources;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Built-in functions */
public class ExpressionBuiltIn extends ExpressionWithArgs
{
    /** Built-in function types */
    static public enum Type {
            /**
             * Each constant carries an export name and the exact argument count checked in the
             * constructor. Several constants share a name ("periodic-test" four times, "constant"
             * and "Weibull" twice), so the name alone does not identify the type. For time-based
             * types the last argument is the mission time.
             */
            EXP("exponential", 2), GLM("GLM", 4), WEB("Weibull", 4), //
            GPT("periodic-test", 12), FPT("periodic-test", 11), EPT("periodic-test", 5), SPT("periodic-test", 4), BTI("bound-time", 4), //
            CST0("constant", 1), CST("constant", 2), CMT("CMT", 3), DRM("dormant", 3), AGLM("GLM-asymptotic", 2),
            NRD("NRD", 2), WEBS("Weibull", 3),
            ;

        /** Return the number of parameters of the builtin */
        public int getNbrArg()
        {
            // This is the count the constructor compares against the argument list size.
            return _nbr;
        }

        /**
         * @return The XML tag name used to export the builtin
         */
        public String getExportName()
        {
            return _name;
        }

        /**
         * @return true if builtin distribution is time dependant.
         */
        public boolean isTimed()
        {
            // Every constant above uses the two-argument constructor, which leaves _timedExpr at
            // its default false.
            return _timedExpr;
        }

        /**
         * This constructor sets the timed flag explicitly; none of the constants above call it.
         */
        private Type(String name, int nbr, boolean timedExpr)
        {
            _name = name;
            _nbr = nbr;
            _timedExpr = timedExpr;
        }

        /**
         * This constructor leaves _timedExpr unassigned, so it keeps the boolean default false.
         */
        private Type(String name, int nbr)
        {
            _name = name;
            _nbr = nbr;
        }

        /**
         * These fields are package-visible and not final.
         */
        String _name;
        int _nbr;
        boolean _timedExpr;
    }

    /**
     * Create a builtin function
     * 
     * @param args initialization arguments of the builtin
     */
    public ExpressionBuiltIn(Type type, List<Expression> args)
    {
        super(args);
        // WEBS is a three-argument Weibull without a shift. It is checked against its own count
        // first and then rewritten as WEB, so _type is never WEBS after construction.
        if (type == Type.WEBS) {
            if (type._nbr != args.size()) {
                throw new IllegalArgumentException();
            }
            type = Type.WEB;
            // The 0.0 goes in as t0 at index 2, moving the mission time to index 3. For example,
            // WEBS(alpha, beta, T) becomes WEB(alpha, beta, 0.0, T), which matches WEB's count of
            // 4.
            _args.add(2, new ExpressionConstant(0.0));
        }
        _type = type;

        // Any type whose argument count differs from _nbr is rejected here with
        // IllegalArgumentException.
        if (_type._nbr != _args.size()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Create a builtin function
     * 
     * @param args initialization arguments of the builtin
     */
    public ExpressionBuiltIn(Type type, Expression... args)
    {
        // The varargs array is wrapped by Arrays.asList, which is fixed-size, and then handed to
        // the list constructor.
        this(type, Arrays.asList(args));
    }

    public Type getType()
    {
        return _type;
    }

    /** For builtin distributions */
    @Override
    public boolean isDistribution()
    {
        return true;
    }

    /**
     * Clamps to [0, 1]. NaN fails both comparisons and passes through unchanged.
     */
    protected double verifyPrba(double value)
    {
        if (value < 0) {
            return 0.0;
        }
        if (value > 1) {
            return 1.0;
        }
        return value;
    }

    /**
     * Only negatives are raised to 0. Positive infinity passes through, which the periodic-test
     * code handles as instant repair when it is used for mu.
     */
    protected double verifyRate(double value)
    {
        if (value < 0) {
            return 0.0;
        }
        return value;
    }

    /**
     * Negative times become 0, so for example a negative mission time evaluates as time 0.
     */
    protected double verifyDate(double value)
    {
        if (value < 0) {
            return 0.0;
        }
        return value;
    }

    /**
     * Only 0.0 (and -0.0, which compares equal) gives 0. Any other value, NaN included, gives 1.
     */
    protected double verifyBool(double value)
    {
        if (value == 0.0) {
            return 0.0;
        }
        return 1.0;
    }

    /**
     * Calule a la main pour les Periodic-test
     */
    private static double computeFullTestPeriodic(double lambda, double lambdaStar, double mu, double tau,
                    double theta, double gamma, double pi, double x, double sigma, double omega, double T)
    {
        // Calcule a la main du systeme
        // Ou plutot methode perso
        // On evalue a chaque passage dans une autre phase
        // On travaille avec des x moins redondants

        // Les etats reels
        // A => pas d'erreur
        // F => erreur non detectee
        // R => erreur detectee

        // A prioris inhabituel ... car on calcule l'indisponibilite
        // a partir de l'etat A

        // lambdaStar inhabituel pour l'innaccessibilité => grande valeur = s'éloigne d'une bonne valeur

        double t = theta; // date courante du processus (P ou TP)

        double pr, pf;

        // A, F and R hold the probability mass in the no-error, undetected-error and
        // detected-error (under repair) states. The *1 variables collect the next values and the
        // *2 variables hold intermediate splits within a phase.
        double A1, F1, R1;
        double A2, F2, R2;
        double A = 0.0, F = 0.0, R = 0.0;

        double dt;

        // The flag is set when T falls inside the current phase; that phase is then computed with
        // a shortened dt and the method returns.
        boolean stop = false;

        // Cas particulier du temps inferieur au temps de partie
        if ( T < theta )
            return 1 - exp( -lambda * T );

        // Partie avant la premiere periode (en aleatoire) !!! de duree theta
        {
            // Before the first test (duration theta) only the plain failure rate lambda applies,
            // and nothing is detected or repaired yet.
            A = exp( -lambda * theta );
            F = 1.0 - A;
        }

        // Each pass covers one test phase of length pi and then one normal phase of length tau -
        // pi starting at t. Because t advances by tau, the loop ends only once T is reached.
        for (;;)
        {
            //////////////////////////////////////////////////////////
            // Periode de test du processus
            if ( T < t + pi )
            {
                // Partial test phase. For example, with theta=10, pi=2 and T=11, dt = 1 and this
                // is the last phase processed.
                dt = T - t;
                stop = true;
            }
            else
                dt = pi;

            // The accumulators are reset for every phase because they receive contributions from
            // all three states.
            A1 = 0.0;
            F1 = 0.0;
            R1 = 0.0;

            // Coordonnees intermediaires
            A2 = A * ( 1.0 - gamma );
            // A fraction gamma of the working mass fails because of the test itself.
            F2 = A * gamma;

            // Vers le CDR
            pf = exp( -lambdaStar * dt );
            // The mass that is still working during the test fails at lambdaStar rather than
            // lambda.
            F2 += A2 * ( 1 - pf );
            A1 += A2 * pf;

            // Le CIS est sollicite (on considere que c'est pas absorbant, car fonctionne en
            // sollicite 0)

            // Si F => F : erreur non detectee puis a la fin on corrige le resultat
            // Si F => R : erreur detectee puis a la fin on corrige le resultat en X
            F1 += F2 * ( 1.0 - sigma ); // Erreur non detectee
            // The test detects failed mass with probability sigma, which moves it into repair. The
            // rest stays failed and unnoticed.
            R1 += F2 * sigma; // => erreur detectee + arret du processus fonctionnel

            F1 += F * ( 1.0 - sigma ); // Erreur non detectee
            R1 += F * sigma; // => erreur detectee + arret du processus fonctionnel

            // Reparation ...
            pr = exp( -mu * dt );

            // pf here becomes the probability of finishing repair within dt and then surviving the
            // rest of dt. An infinite mu means repair is instant, so only survival at lambda
            // remains.
            if (Double.isInfinite(mu))
            {
                pr = 0.0;
                pf = exp( -lambda * dt );
            }
            else if ( lambda == mu )
            {
                // This is the limit of the general formula when lambda equals mu, which would
                // otherwise divide by zero.
                pf = mu * dt * pr;
            }
            else
            {
                pf = mu / ( mu - lambda ) * ( exp( -lambda * dt ) - pr );
            }

            // Si la rep ne seras pas correctment terminee
            R2 = R * pr;
            // R2 is still in repair, and A2 has been repaired successfully, where omega is the
            // chance a repair leaves it faulty. F2 takes the remainder so that R splits with no
            // mass lost.
            A2 = R * ( 1.0 - omega ) * pf;
            F2 = R - R2 - A2;

            // Les etats reels
            // A => pas d'erreur
            // F => erreur non detectee
            // R => erreur detectee
            A1 += A2;
            F1 += F2;
            R1 += R2;

            A = A1;
            F = F1;
            R = R1;

            // When T falls in a test phase and x is 0, only the mass that came back from repair
            // during this phase counts as available. Otherwise the result is the unavailability 1
            // - A.
            if ( stop )
                return x == 0.0 ? 1 - A2 : 1.0 - A;

            //////////////////////////////////////////////////////////
            // Periode dite normale du processus (TP sans P)
            if ( T < t + tau )
            {
                // T lies in the normal phase. The elapsed time is measured from the end of the
                // test, hence the extra minus pi.
                dt = T - t - pi;
                stop = true;
            }
            else
                dt = tau - pi;

            A1 = 0.0;
            F1 = 0.0;
            R1 = 0.0;

            // Vers le CDR
            pf = exp( -lambda * dt );
            // Outside the test, working mass fails at lambda. Nothing is detected, so failed mass
            // stays in F.
            A1 += A * pf;
            F1 += A * ( 1 - pf );

            // On oublie l'etat F, il reste F
            F1 += F;

            // Reparation ...
            pr = exp( -mu * dt );

            // The repair step is the same as in the test phase, applied over the normal phase
            // length.
            if (Double.isInfinite(mu))
            {
                pr = 0.0;
                pf = exp( -lambda * dt );
            }
            else if ( lambda == mu )
            {
                pf = mu * dt * pr;
            }
            else
            {
                pf = mu / ( mu - lambda ) * ( exp( -lambda * dt ) - pr );
            }

            // Si la rep ne seras pas correctment terminee
            R2 = R * pr;
            A2 = R * ( 1.0 - omega ) * pf;
            F2 = R - R2 - A2;

            // Les etats reels
            // A => pas d'erreur
            // F => erreur non detectee
            // R => erreur detectee
            A1 += A2;
            F1 += F2;
            R1 += R2;

            A = A1;
            F = F1;
            R = R1;

            // If T is not reached, the next cycle starts one tau after the previous test start.
            if ( stop )
                return 1.0 - A;

            // On considere une periodicite
            t += tau;
        }
    }

    /**
     * Calule a la main pour les Periodic-test
     */
    private static double computeGeneralisedTestPeriodic_interne(double mu, double lbd, double dt)
    {
        // This returns the probability of completing repair (rate mu) within dt and staying up
        // afterwards (rate lbd). An infinite mu reduces it to plain survival.
        if (Double.isInfinite(mu)) {
            return exp( -lbd * dt );
        }
        // This is algebraically mu/(mu-lbd)*(e^{-lbd dt} - e^{-mu dt}), the same expression used
        // inline in computeFullTestPeriodic.
        if ( mu != lbd ) {
            return mu * exp( -lbd * dt ) * ( 1 - exp( -( mu - lbd ) * dt ) ) / ( mu - lbd );
        }
        // This is the equal-rates limit; for example mu = lbd = 0.1 with dt = 10 gives 1·e^{-1} ≈
        // 0.368.
        return mu * dt * exp( -mu * dt );
    }

    /**
     * Calule a la main pour les Periodic-test
     */
    private static double computeGeneralisedTestPeriodic(double lbd, double lbd2, double mu, double tau, double theta,
                    double gamma, double pi, double x, double sigma, double omega1, double omega2, double T)
    {
        // p1 is the working mass and p2 the undetected failed mass; it is always recomputed as the
        // remainder. p3 is under repair, p4 is failed at the end of a test and waiting for
        // detection, and p5 is repaired during the test.
        double p1 = 1.0;
        double p2 = 0.0;
        double p3 = 0.0;
        double p4 = 0.0;
        double p5 = 0.0;

        // Phase 0 is the deployment delay theta, phase 1 is a test of length pi, and phase 2 is
        // the normal period of length tau - pi. After the first step the phases alternate 1, 2, 1,
        // 2 and so on.
        int phase = 0;

        // t1 is the start of the current phase and t2 its length.
        double t1 = 0.0;
        double t2 = theta;
        // The test and normal phase lengths never change, so their repair-and-survive terms are
        // computed once, outside the loop.
        double Iph1 = computeGeneralisedTestPeriodic_interne(mu, lbd, pi);
        double Iph2 = computeGeneralisedTestPeriodic_interne(mu, lbd, tau - pi);

        // Whole phases that end at or before T are applied in turn. For example, with theta=10,
        // pi=1, tau=100 and T=50, phase 0 ends at 10 and phase 1 at 11, then 11+99 > 50 stops the
        // loop in phase 2 with t1 = 11.
        while ( ( t1 + t2 ) <= T )
        {
            t1 += t2;

            switch ( phase )
            {
                // The deployment phase always runs first, even when theta is 0 (then p1 stays 1).
                case 0:
                    p1 = exp( -lbd * t2 );
                    p2 = 1.0 - p1;
                    phase = 1;
                    t2 = pi;
                    break;
                case 1:
                    // The mass failed at the end of the test comes from three sources: failures
                    // caused by the test (gamma), failures during the test at lbd2, and mass that
                    // was already undetected.
                    p4 = p1 * gamma + p1 * ( 1.0 - gamma ) * ( 1 - exp( -lbd2 * pi ) ) + p2;
                    // This is repair mass that finished and survived during the test; its repair
                    // fails with probability omega2.
                    p5 = p3 * ( 1.0 - omega2 ) * Iph1;

                    // Working mass has to avoid both the test-induced failure and failure at lbd2
                    // for the whole test.
                    p1 = p1 * ( 1.0 - gamma ) * exp( -lbd2 * pi );
                    if (Double.isInfinite(mu)) p3 = 0.0;
                    else p3 *= exp( -mu * pi );
                    // Keeping p2 as the remainder makes the five states always sum to 1.
                    p2 = 1.0 - p1 - p3 - p4 - p5;

                    phase = 2;
                    t2 = tau - pi;
                    break;
                case 2:
                    // After the test, omega1 removes part of the working mass. A fraction sigma of
                    // p4 joins repair and can return to p1 through Iph2.
                    p1 = ( p1 * ( 1.0 - omega1 ) + p5 ) * exp( -lbd * ( tau - pi ) ) + ( p3 + p4 * sigma )
                                    * ( 1.0 - omega2 ) * Iph2;
                    if (Double.isInfinite(mu)) p3 = 0.0;
                    else p3 = ( p3 + p4 * sigma ) * exp( -mu * ( tau - pi ) );
                    // p4 and p5 only carry values from a test into the following normal phase, so
                    // they are cleared here. The undetected part of p4 ends up in p2.
                    p2 = 1.0 - p1 - p3;
                    p5 = 0.0;
                    p4 = 0.0;

                    phase = 1;
                    t2 = pi;
                    break;
            }
        }

        // t2 now becomes the elapsed time inside the phase that contains T.
        t2 = T - t1;

        // Each case applies its phase's formula for only the elapsed part. In phase 1 the x factor
        // decides whether working mass counts as available during the test.
        switch ( phase )
        {
            case 0:
                return 1 - exp(-lbd * t2);
            case 1:
                return 1 - x * p1 * ( 1.0 - gamma ) * exp( -lbd2 * t2 ) - p3 * ( 1.0 - omega2 )
                                * computeGeneralisedTestPeriodic_interne(mu, lbd, t2);
            case 2:
                return 1 - ( ( p1 * ( 1.0 - omega1 ) + p5 ) * exp( -lbd * t2 ) + ( p3 + p4 * sigma )
                                * ( 1.0 - omega2 ) * computeGeneralisedTestPeriodic_interne(mu, lbd, t2) );
        }

        // phase only ever takes the values 0, 1 or 2, so this line is reached only if that
        // changes.
        return Double.NaN;
    }

    /**
     * Calule a la main pour les Periodic-test
     */
    private static HashMap<Double,Double> computeGeneralisedTestPeriodic(double lbd, double lbd2, double mu, double tau, double theta,
                    double gamma, double pi, double x, double sigma, double omega1, double omega2, SortedSet<Double> times)
    {
        double p1 = 1.0;
        double p2 = 0.0;
        double p3 = 0.0;
        double p4 = 0.0;
        double p5 = 0.0;

        int phase = 0;

        double t1 = 0.0;
        double t2 = theta;
        double Iph1 = computeGeneralisedTestPeriodic_interne(mu, lbd, pi);
        double Iph2 = computeGeneralisedTestPeriodic_interne(mu, lbd, tau - pi);

        // Pour les constante
        double P=0.0;

        // The map is keyed by the exact Double time, so evaluate(double) finds an entry only for a
        // time equal to one passed in.
        HashMap<Double,Double> points = new HashMap<Double, Double>(times.size() * 3);

        Iterator<Double> iTimes = times.iterator();
        // The phase state carries over from one requested time to the next, so each phase is
        // stepped once overall. This depends on times being iterated in ascending order.
        while (iTimes.hasNext())
        {
            double T = iTimes.next ();
            // The phase loop is the same as in the scalar version.
            while ( ( t1 + t2 ) <= T )
            {
                t1 += t2;

                switch ( phase )
                {
                    case 0:
                        p1 = exp( -lbd * t2 );
                        p2 = 1.0 - p1;
                        phase = 1;
                        t2 = pi;
                        break;
                    case 1:
                        p4 = p1 * gamma + p1 * ( 1.0 - gamma ) * ( 1 - exp( -lbd2 * pi ) ) + p2;
                        p5 = p3 * ( 1.0 - omega2 ) * Iph1;

                        p1 = p1 * ( 1.0 - gamma ) * exp( -lbd2 * pi );
                        if (Double.isInfinite(mu)) p3 = 0.0;
                        else p3 *= exp( -mu * pi );
                        p2 = 1.0 - p1 - p3 - p4 - p5;

                        phase = 2;
                        t2 = tau - pi;
                        break;
                    case 2:
                        p1 = ( p1 * ( 1.0 - omega1 ) + p5 ) * exp( -lbd * ( tau - pi ) ) + ( p3 + p4 * sigma )
                                        * ( 1.0 - omega2 ) * Iph2;
                        if (Double.isInfinite(mu)) p3 = 0.0;
                        else p3 = ( p3 + p4 * sigma ) * exp( -mu * ( tau - pi ) );
                        p2 = 1.0 - p1 - p3;
                        p5 = 0.0;
                        p4 = 0.0;

                        phase = 1;
                        t2 = pi;
                        break;
                }
            }

            // Unlike the scalar version, t2 is kept as the phase length so that the next, later
            // time can keep stepping. The elapsed time is passed as T - t1 instead.
            switch ( phase )
            {
                case 0:
                    P = 1 - exp(-lbd * (T - t1));
                    break;
                case 1:
                    P = 1 - x * p1 * ( 1.0 - gamma ) * exp( -lbd2 * (T - t1) ) - p3 * ( 1.0 - omega2 )
                    * computeGeneralisedTestPeriodic_interne(mu, lbd, T - t1);
                    break;
                case 2:
                    P = 1 - ( ( p1 * ( 1.0 - omega1 ) + p5 ) * exp( -lbd * (T - t1) ) + ( p3 + p4 * sigma )
                    * ( 1.0 - omega2 ) * computeGeneralisedTestPeriodic_interne(mu, lbd, T - t1) );
                    break;
            }

            // Each requested time gets its own value, computed from the state reached so far.
            points.put(T, P);
        }

        return points;
    }

    /** For optimisation purposes */
    @Override
    public void prepareCompute(SortedSet<Double> times)
    {
        // A null or empty set clears the cache, so evaluate(double) falls back to computing each
        // value.
        if (times == null || times.size() == 0) {
            _hashCompute = null;
            return;
        }
        double lambda, lambdaStar, mu, tau, theta, gamma, pi, x, sigma, omega1, omega2;
        // The argument layouts match evaluate(double). FPT and EPT fill the parameters they lack
        // with fixed values so that all three types share the generalised model.
        switch ( _type )
        {
            case GPT:
                lambda = verifyRate( _args.get ( 0 ).getValue () );
                lambdaStar = verifyRate( _args.get ( 1 ).getValue () );
                mu = verifyRate( _args.get ( 2 ).getValue () );
                tau = verifyDate( _args.get ( 3 ).getValue () );
                theta = verifyDate( _args.get ( 4 ).getValue () );
                gamma = verifyPrba( _args.get ( 5 ).getValue () );
                pi = verifyDate( _args.get ( 6 ).getValue () );
                x = verifyBool( _args.get ( 7 ).getValue () );
                sigma = verifyPrba( _args.get ( 8 ).getValue () );
                omega1 = verifyPrba( _args.get ( 9 ).getValue () );
                omega2 = verifyPrba( _args.get ( 10 ).getValue () );
                break;
            case FPT:
                lambda = verifyRate( _args.get ( 0 ).getValue () );
                lambdaStar = verifyRate( _args.get ( 1 ).getValue () );
                mu = verifyRate( _args.get ( 2 ).getValue () );
                tau = verifyDate( _args.get ( 3 ).getValue () );
                theta = verifyDate( _args.get ( 4 ).getValue () );
                gamma = verifyPrba( _args.get ( 5 ).getValue () );
                pi = verifyDate( _args.get ( 6 ).getValue () );
                x = verifyBool( _args.get ( 7 ).getValue () );
                sigma = verifyPrba( _args.get ( 8 ).getValue () );
                // FPT has no omega1, and its single omega (argument 9) is used as the repair
                // failure, omega2.
                omega1 = 0.0;
                omega2 = verifyPrba( _args.get ( 9 ).getValue () );
                break;
            case EPT:
                lambda = verifyRate( _args.get ( 0 ).getValue () );
                // EPT is the simplest form: there is no separate test rate, no test duration or
                // test-induced failure, detection is certain and repair never fails.
                lambdaStar = lambda;
                mu = verifyRate( _args.get ( 1 ).getValue () );
                tau = verifyDate( _args.get ( 2 ).getValue () );
                theta = verifyDate( _args.get ( 3 ).getValue () );
                gamma = 0.0;
                pi = 0.0;
                x = 1.0;
                sigma = 1.0;
                omega1 = 0.0;
                omega2 = 0.0;
                break;
            default:
                // Types other than the periodic tests are never cached.
                _hashCompute = null;
                return;
        }

        // Argument values are read only at this call, so the cached values reflect the arguments
        // as they stood then.
        _hashCompute = computeGeneralisedTestPeriodic(lambda, lambdaStar, mu, tau, theta, gamma, pi, x, sigma, omega1, omega2, times);
    }
    /**
     * Cached results are stored by time. The cache is replaced or cleared on every prepareCompute
     * call.
     */
    private HashMap<Double,Double> _hashCompute = null;

    private double evaluate(double T)
    {
        // A cache hit skips all argument reads. Any time not in the map is computed below.
        if (_hashCompute != null) {
            Double result = _hashCompute.get(T);
            if (result != null) {
                return result;
            }
        }
        double lbd, t, alpha, beta, t0, duree;
        boolean fpt;
        // Each case reads its arguments by position as laid out in Type, clamping rates and times
        // to at least 0 and probabilities to [0, 1].
        switch ( _type )
        {
            case GPT:
                lbd = verifyRate( _args.get ( 0 ).getValue () );
                double l2 = verifyRate( _args.get ( 1 ).getValue () );
                double m = verifyRate( _args.get ( 2 ).getValue () );
                double per = verifyDate( _args.get ( 3 ).getValue () );
                double theta = verifyDate( _args.get ( 4 ).getValue () ); // delai de deploiement
                double gamma = verifyPrba( _args.get ( 5 ).getValue () );
                double pi = verifyDate( _args.get ( 6 ).getValue () ); // delai de test
                double x = verifyBool( _args.get ( 7 ).getValue () );
                double sigma = verifyPrba( _args.get ( 8 ).getValue () );
                double omega1 = verifyPrba( _args.get ( 9 ).getValue () );
                double omega2 = verifyPrba( _args.get ( 10 ).getValue () );
                return computeGeneralisedTestPeriodic(lbd, l2, m, per, theta, gamma, pi, x, sigma, omega1, omega2, T);
            case FPT:
            case EPT:
                // EPT shares the FPT code with defaults: the test rate equals lbd, gamma and pi
                // are 0, and x and sigma are 1. Its later arguments sit one index lower.
                fpt = _type == Type.FPT;
                lbd = verifyRate( _args.get ( 0 ).getValue () );
                double l2s = fpt ? verifyRate( _args.get ( 1 ).getValue () ) : lbd;
                m = verifyRate( _args.get ( fpt ? 2 : 1 ).getValue () );
                per = verifyDate( _args.get ( fpt ? 3 : 2 ).getValue () );
                theta = verifyDate( _args.get ( fpt ? 4 : 3 ).getValue () );
                gamma = fpt ? verifyPrba( _args.get ( 5 ).getValue () ) : 0;
                pi = fpt ? verifyDate( _args.get ( 6 ).getValue () ) : 0;
                x = fpt ? verifyBool( _args.get ( 7 ).getValue () ) : 1;
                sigma = fpt ? verifyPrba( _args.get ( 8 ).getValue () ) : 1;
                double omega = fpt ? verifyPrba( _args.get ( 9 ).getValue () ) : 0;
                // Boolean.getBoolean is true only when the named system property is set to "true"
                // (ignoring case). That selects the three-state model; otherwise the generalised
                // model runs with omega1 = 0.
                if ( Boolean.getBoolean( Resources.PROP_EXPR_FPT_SPECIFIC ) )
                    return computeFullTestPeriodic( lbd, l2s, m, per, theta, gamma, pi, x, sigma, omega, T );
                else
                    return computeGeneralisedTestPeriodic( lbd, l2s, m, per, theta, gamma, pi, x, sigma, 0, omega, T );

            case CST0:
            case CST:
                // Both constant forms return argument 0, clamped to [0, 1], and ignore T.
                return verifyPrba( _args.get ( 0 ).getValue () );

            case EXP:
                lbd = verifyRate( _args.get ( 0 ).getValue () ); // lambda
                // For example, lambda=1e-3 and T=1000 give 1 - e^{-1} ≈ 0.632.
                return 1.0 - exp( -lbd * T );

            case GLM:
                double g = verifyPrba( _args.get ( 0 ).getValue () ); // gamma
                lbd = verifyRate( _args.get ( 1 ).getValue () ); // lambda
                m = verifyRate( _args.get ( 2 ).getValue () ); // m

                // This starts at gamma when T=0 and approaches lbd/(lbd+m) as T grows.
                return lbd / ( lbd + m ) - ( lbd - g * ( lbd + m ) ) / ( lbd + m ) * exp( -( lbd + m ) * T );

            case WEB:
                alpha = _args.get ( 0 ).getValue ();
                beta = _args.get ( 1 ).getValue ();
                t0 = _args.get ( 2 ).getValue ();

                // The Weibull clock starts at t0, and before t0 the probability is 0.
                t = T < t0 ? 0.0 : T - t0;

                // Non-positive scale or shape are replaced by 1e-9 rather than rejected.
                if ( alpha <= 0 )
                    alpha = 1e-9;
                if ( beta <= 0 )
                    beta = 1e-9;

                // For example, alpha=1000, beta=2, t0=0 and T=500 give 1 - e^{-0.25} ≈ 0.221.
                double v = 1.0 - exp( -pow( t / alpha, beta ) );
                if ( v < 0 )
                    v = 0;
                if ( v > 1 )
                    v = 1;

                return v;

            case SPT:
                lbd = verifyRate( _args.get ( 0 ).getValue () ); // lambda
                per = verifyDate( _args.get ( 1 ).getValue () ); // periode
                t0 = _args.get ( 2 ).getValue (); // Temps de deploiement

                // Before deployment t0, time counts from 0. After it, the time since the last
                // periodic renewal is used: t0=10, per=100 and T=250 give 240 - 200 = 40.
                t = T;
                if ( t >= t0 )
                {
                    t = T - t0;
                    t -= per * Math.floor( t / per );
                }

                return verifyPrba( 1.0 - exp( -lbd * t ) );

            case CMT:
                lbd = verifyRate( _args.get ( 0 ).getValue () ); // lambda
                double Tm = verifyDate( _args.get ( 1 ).getValue () ); // Mission time
                double q = verifyPrba( _args.get( 2 ).getValue() );

                // This depends only on the mission-time argument Tm, not on T, and the sum is
                // clamped to 1.
                return verifyPrba(q + 1.0 - exp( -lbd * Tm ));

            case DRM:
                lbd = verifyRate( _args.get ( 0 ).getValue () );
                double mttr = verifyDate( _args.get ( 1 ).getValue () );
                double delay = verifyDate( _args.get( 2 ).getValue() );

                // For example, lbd=0.01, delay=100 and mttr=10 give d=1, e≈0.632 and m≈0.0632, so
                // (1 - 0.632 + 0.0632)/1.0632 ≈ 0.405.
                double d = lbd * delay;
                double e = 1.0 - exp( -lbd * delay );
                m = lbd * mttr * e;
                double v1 = (d - e + m) / (d + m);

                return verifyPrba(v1);

            case NRD:
                double mu = verifyRate( _args.get ( 0 ).getValue() );
                duree = verifyDate( _args.get( 1 ).getValue() );

                // This returns the survival form e^{-mu·duree} rather than 1 minus it. For
                // example, mu=0.1 and duree=10 give ≈ 0.368; T is not used.
                return Math.exp(- mu * duree);

            case AGLM:
                double l = verifyRate( _args.get ( 0 ).getValue () );
                m = verifyRate( _args.get ( 1 ).getValue () );
                // This is the limit of the GLM formula above as T grows.
                return l / ( l + m );
            case BTI:
                t0 = _args.get ( 0 ).getValue ();
                duree = verifyDate( _args.get ( 1 ).getValue () );

                // The time is clamped to the window [t0, t0+duree] and made relative to t0. With
                // t0=100 and duree=50, T=80 gives 0, T=120 gives 20 and T=200 gives 50.
                double tps = 0.0;
                if ( T < t0 ) tps = 0.0;
                else if ( T > t0 + duree ) tps = duree;
                else tps = T - t0;

                // The cast throws ClassCastException unless argument 3 is a mission-time
                // expression.
                ExpressionMissionTime emt = (ExpressionMissionTime)_args.get( 3 );

                // Evaluate the inner distribution at the bounded time, then restore the mission time
                emt.setTime(tps);
                // Argument 2 is evaluated while argument 3 is set to the clamped time; argument 3
                // is restored to T right after.
                double probTank = _args.get ( 2 ).getValue();
                emt.setTime(T);

                return verifyPrba( probTank );

        }
        // Reached only by a type that no case above handles.
        return 0.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected double evaluate()
    {
        // Each time-based type reads its mission time from its last argument, clamped to at least
        // 0. The types left at T = 0 never read T in evaluate(double).
        double T = 0.0;
        switch ( _type )
        {
            case EPT:
                T = verifyDate( _args.get ( 4 ).getValue () ); // temps de mission
                break;
            case FPT:
                T = verifyDate( _args.get ( 10 ).getValue () ); // temps de mission
                break;
            case GPT:
                T = verifyDate( _args.get ( 11 ).getValue () ); // temps de mission
                break;
            case EXP:
                T = verifyDate( _args.get ( 1 ).getValue () ); // temps de mission
                break;
            case GLM:
                T = verifyDate( _args.get ( 3 ).getValue () ); // temps de mission
                break;
            case WEB:
                T = verifyDate( _args.get ( 3 ).getValue () ); // temps de mission
                break;
            case SPT:
                T = verifyDate( _args.get ( 3 ).getValue () ); // temps de mission
                break;
            case BTI:
                T = verifyDate( _args.get ( 3 ).getValue () ); // tps
                break;
            default:
                T = 0.0;
                break;
        }
        return evaluate(T);
    }

    /** Get the UFI for a distribution */
    @Override
    public double getUFIValue()
    {
        // The value -1.0 marks that no rate was chosen. Arguments are read raw here, without the
        // clamping evaluate uses.
        double lbd = -1.0;
        switch ( _type )
        {
            case EPT:
                lbd = _args.get ( 0 ).getValue ();
                break;
            case FPT:
            case GPT:
                lbd = _args.get ( 0 ).getValue ();
                double pi = _args.get ( 6 ).getValue ();
                // If the mission time falls inside a test window [t, t+pi), where t = theta +
                // k·tau, the test-phase rate (argument 1) is used. For example, theta=10, tau=100,
                // pi=2 and T=111 match at t=110.
                if ( pi > 0 )
                {
                    double tau = _args.get ( 3 ).getValue ();
                    double T = _args.get ( _type == Type.FPT ? 10 : 11 ).getValue ();
                    for ( double t = _args.get ( 4 ).getValue (); T >= t; t += tau )
                        if ( T < t + pi )
                        {
                            lbd = _args.get ( 1 ).getValue ();
                            break;
                        }
                }
                break;
            case CST:
                // The constant form returns its second argument directly as the intensity.
                return _args.get ( 1 ).getValue ();
            case EXP:
                lbd = _args.get ( 0 ).getValue ();
                break;
            case GLM:
                lbd = _args.get ( 1 ).getValue ();
                break;
            case WEB:
            {
                double alpha = _args.get ( 0 ).getValue ();
                double beta = _args.get ( 1 ).getValue ();
                double t0 = _args.get ( 2 ).getValue ();
                double time = _args.get ( 3 ).getValue ();

                double t = time < t0 ? 0.0 : time - t0;

                if ( alpha <= 0 )
                    alpha = 1e-9;
                if ( beta <= 0 )
                    beta = 1e-9;

                // The Weibull case returns the density at the shifted time, with the same guards
                // on alpha and beta as evaluate.
                return beta / alpha * pow( t / alpha, beta - 1 ) * exp( -pow( t / alpha, beta ) );
            }
            case SPT:
                lbd = _args.get ( 0 ).getValue ();
                break;
            case CMT:
                lbd = _args.get ( 0 ).getValue ();
                break;
            case DRM:
                lbd = _args.get ( 0 ).getValue ();
                break;
            case AGLM:
                lbd = _args.get ( 0 ).getValue ();
                break;
        }

        // The intensity is the chosen rate times one minus getValue(). For example, lbd=0.01 with
        // getValue()=0.2 gives 0.008.
        if ( lbd != -1.0 )
        {
            return lbd * ( 1 - getValue () );
        }
        // The bound-time case gives the inner distribution's intensity at the time clamped into
        // [t0, t0+duree].
        if (_type == Type.BTI) {

            double t0 = _args.get ( 0 ).getValue ();
            double duree = _args.get ( 1 ).getValue ();

            // Le tube n'a pas encore explose, on attend qu'il explose, idealement
            // on pourrait prendre le premier tube moins bon que le nôtre
            // Il faudrait le connaitre, le trouver par une recherche et mémoriser ...
            double tps = _args.get(3).getValue();
            double time = 0.0;
            if ( tps < t0 ) {
                time = 0.0;
            } else if ( tps > t0 + duree ) { // on attend la fin du timer
                time = duree;
            } else {
                time = tps - t0;
            }

            // Argument 3 is set to the clamped time only while the inner intensity is read, then
            // restored to the mission time.
            ExpressionMissionTime emt = (ExpressionMissionTime)_args.get( 3 );

            emt.setTime(time);

            double value = _args.get ( 2 ).getUFIValue();
            emt.setTime(tps);
            return  value;
        }

        // Types that reach this point, such as CST0 and NRD, report zero intensity.
        return 0;
    }

    @Override
    protected Collection<Double> getSingularPoints( double minTime, double maxTime )
    {
        // The result stays null for types without breakpoints in their curve.
        Collection<Double> times = null;
        switch ( _type )
        {
            case EPT:
            {
                double tau = _args.get ( 2 ).getValue ();
                double theta = _args.get ( 3 ).getValue (); // dt pour deployement

                // The capacity is only an estimate. Points are the renewal times theta + k·tau
                // that fall within [minTime, maxTime].
                times = new ArrayList<Double>( (int) ((maxTime - minTime) / tau) + 3 ); // +3 pour theta et les deux dates
                for (double T = theta; T <= maxTime; T += tau)
                    if (T >= minTime)
                        times.add(T);
                break;
            }
            case FPT:
            case GPT:
            {
                double tau = _args.get ( 3 ).getValue ();
                double theta = _args.get ( 4 ).getValue (); // dt pour deployement
                double pi = _args.get ( 6 ).getValue (); // dt pour test

                times = new ArrayList<Double>( (int) ((maxTime - minTime) / tau) * (pi > 0 ? 2 : 1) + 3 ); // +3 pour theta et les dates
                // The loop alternates between test start and test end. theta=10, tau=100, pi=2 and
                // maxTime=250 give 10, 12, 110, 112, 210 and 212. When pi is 0 only test starts
                // are added.
                for (double T = theta; T <= maxTime; T += tau - pi)
                {
                    if (T >= minTime) times.add(T);
                    if (pi > 0.0)
                    {
                        T += pi;
                        if (T >= minTime && T <= maxTime) times.add(T);
                    }
                }
                break;
            }
            case SPT:
            {
                double per = _args.get ( 1 ).getValue (); // Periode
                double t0 = _args.get ( 2 ).getValue (); // Temps de deploiement

                times = new ArrayList<Double>( (int) ((maxTime - minTime) / per) + 3 ); // +3 pour theta et les dates
                for (double T = t0; T <= maxTime; T += per)
                    if (T >= minTime) times.add(T);
                break;
            }
            case BTI:
            {
                double t0 = _args.get ( 0 ).getValue (); // Temps de deploiement
                double duree = _args.get( 1 ).getValue();

                // A TreeSet keeps the points sorted and removes duplicates, since inner points can
                // coincide with t0 or t0+duree.
                times = new TreeSet<Double>();

                // Inner points are requested on the inner clock's range [0, duree] and then
                // shifted by t0 onto the mission timeline.
                Collection<Double> internalTimes = _args.get( 2 ).getSingularPoints(0.0, duree);
                if (internalTimes != null)
                {
                    Iterator<Double> iTimes = internalTimes.iterator();
                    while (iTimes.hasNext())
                    {
                        double t = iTimes.next();
                        double T = t + t0; // T par rapport au build ...
                        if (T >= minTime && T <= maxTime) times.add(T);
                    }
                }

                // The window edges are breakpoints too, because the clamped time stops moving
                // outside them.
                double T = t0;
                if (T >= minTime && T <= maxTime) times.add(T);

                T += duree;
                if (T >= minTime && T <= maxTime) times.add(T);

                break;
            }
        }
        // The caller receives null, a list, or a sorted set, depending on the type.
        return times;
    }

    @Override
    public void addUnreliableTimes(Set<Double> unreliableTimes, double maxTime)
    {
        // Only GPT and FPT have test effects that can make availability drop at an instant.
        if (_type != Type.GPT && _type != Type.FPT) return;

        // Argument 7 is x. When it is 0, the component counts as unavailable while a test is
        // running.
        boolean avail = _args.get( 7 ).getValue() != 0.0;
        boolean gamma = _args.get( 5 ).getValue( ) > 0.0;
        boolean omega1 = _type == Type.GPT && _args.get( 9 ).getValue( ) > 0.0;

        // If availability is kept during tests and the test neither causes failure nor leaves the
        // component failed afterwards, no time is added.
        if ( avail && ! gamma && ! omega1 ) return;

        double tau = _args.get ( 3 ).getValue ();
        double theta = _args.get ( 4 ).getValue (); // dt pour deployement
        double pi = _args.get ( 6 ).getValue (); // dt pour test

        // Test starts are added when availability drops there (x is 0 or gamma > 0). Test ends are
        // added when omega1 > 0. For example, theta=10, tau=100 and pi=2 give 10, 110 and so on,
        // plus 12, 112 and so on.
        for (double T = theta; T <= maxTime; T += tau)
        {
            if (! avail || gamma) unreliableTimes.add(T);
            if (omega1 && T + pi <= maxTime)
                unreliableTimes.add(T + pi);
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @throws IOException
     */
    @Override
    public void printDAG(Writer out) throws IOException
    {
        // The time-based types get special handling. CST0, CST, CMT, DRM, NRD, AGLM and BTI... —
        // correction: BTI is among the special types; CST0, CST, CMT, DRM, NRD and AGLM fall to
        // the default branch.
        switch (_type)
        {
            case GPT:
            case FPT:
            case EPT:
            case EXP:
            case GLM:
            case SPT:
            case WEB:
            case BTI:
                // When the last argument is the mission-time expression, it is left out and the
                // other arguments are separated by spaces.
                if (_args.get(_args.size() - 1) instanceof ExpressionMissionTime) {
                    out.write(_type.getExportName());

                    for (int i = 0; i < _args.size() - 1; i++)
                    {
                        out.write(" ");
                        _args.get(i).printDAG(out);
                    }

                    break;
                }
                // Otherwise the form is name( a, b, ... ), including the last argument.
                out.write(_type.getExportName());
                out.write("( ");
                for (int i = 0; i < _args.size(); i++)
                {
                    if (i > 0) {
                        out.write(", ");
                    }
                    _args.get(i).printDAG(out);
                }
                out.write(" )");
                break;
            default:
                // For the remaining types the export name comes first, followed by whatever the
                // parent class prints.
                out.write(_type.getExportName());
                super.printDAG(out);
                break;
        }
    }

    @Override
    public void printXML(Writer out, String indent) throws IOException
    {
        // Cas special, on supprime la constant 0
        if (_type == Type.CST0) {
            // CST0 is not wrapped at all; only its single argument's XML is written.
            _args.get(0).printXML(out, indent);
            return;
        }

        out.write(indent);
        String name = _type.getExportName();
        // Only the listed types get an element named after their export name. BTI is not in the
        // list, so it is written as an extern-function.
        switch (_type)
        {
            case GPT:
            case FPT:
            case EPT:
            case EXP:
            case GLM:
            case SPT:
            case WEB:
                out.write("<");
                out.write(name);
                out.write(">\n");
                break;
            default:
                out.write("<extern-function name='");
                out.write(name);
                out.write("'>\n");
                // name is replaced so that the closing tag below matches "extern-function" instead
                // of the function's name.
                name = "extern-function";
                break;
        }

        // The parent class writes the body between the opening and closing tags written here.
        super.printXML(out, indent);

        out.write(indent);
        out.write("</");
        out.write(name);
        out.write(">\n");
    }

    /**
     * This is the type after construction; WEBS has already been rewritten to WEB. Every switch in
     * this class dispatches on it.
     */
    Type _type;
}
