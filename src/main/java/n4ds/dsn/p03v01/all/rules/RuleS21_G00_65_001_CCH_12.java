/*
 * Blocking validation rule for block S21.G00.65 that limits which codes at field index 0 may
 * appear. For nine listed codes it also requires that index 0 of a block five parent levels up
 * equals "07", and that the start date at index 1 is non-empty and earlier than a fixed cutoff.
 * run gathers the three values through null-tolerant streams and evaluates one nested condition.
 * Codes that are absent or unlisted always pass. A failure reports against the index-0 field, or
 * against a placeholder built by the shared MessageElementFactory when that field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_65_001_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * getUniqueId returns the same number as a literal, so both have to change together.
     */
    public static final int ID = 453;
    /**
     * run holds a literal copy of this text in each failure branch; edits to the message must be
     * repeated there.
     */
    public static final String MESSAGE = "Vous avez renseign\u00e9 un motif \u00ab 605 - Cong\u00e9 statutaire \u00bb, \u00ab 612 - Cong\u00e9 de candidat parlementaire ou \u00e9lu \u00e0 mandat local \u00bb, \u00ab 628 - Cong\u00e9 de solidarit\u00e9 internationale \u00bb, \u00ab 630 - Cong\u00e9 d'enseignement ou de recherche \u00bb, \u00ab 631 - Cong\u00e9 mutualiste de formation \u00bb, \u00ab 633 - Cong\u00e9 pour acquisition de la nationalit\u00e9 \u00bb, \u00ab 642 - Convention FNE d'aide au passage \u00e0 temps partiel \u00bb, \u00ab 645 - Pr\u00e9retraite progressive \u00bb ou \u00ab 647 - R\u00e9duction temps d'emploi \u00bb alors que la \u00ab Nature de la d\u00e9claration - S20.G00.05.001 \u00bb est diff\u00e9rente de \u00ab 07 - Signalement Fin du contrat de travail Unique \u00bb ou que la \u00ab Date de d\u00e9but de la suspension - S21.G00.65.002 \u00bb est post\u00e9rieure ou \u00e9gale au 1er janvier 2027. Ceci n'est pas permis.";
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
    private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

    /**
     * Resolves descriptions by identifier string. deepestAncestor names S20.G00.05, the block
     * reached by the parent walk in run. The criticity is set to BLOCKING and never changes.
     */
    public RuleS21_G00_65_001_CCH_12(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.65");
        this.subject = modelAccessor.getFieldDescription("S21.G00.65.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return 453;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the index-0 field when it is alphanumeric, and null for a null block, a missing
     * field or another field type. run relies on that null to decide whether to build a
     * placeholder.
     */
    private IMessageFieldAlphanum getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		IMessageBlock parent = context;
		IMessageFieldAlphanum tmp = null;

		// A null block turns into an empty stream, so the method returns null rather than failing.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _parentStream = (parent == null) ? Stream.empty() : Stream.of((parent));
		Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = _parentStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		tmp = s21_G00_65_001Stream.findFirst().orElse(null);
		return tmp;
	}

    /**
     * Used only for placeholder failures, which have no field line of their own, so the first line
     * of the block stands in.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageFieldAlphanum s21_G00_65_001 = null;
        Stream<IMessageBlock> _rootStream;

        IMessageBlock root = context;

        _rootStream = (root == null) ? Stream.empty() : Stream.of((root));
        // The code under test; null when index 0 is missing or is not alphanumeric.
        Stream<IMessageFieldAlphanum> s21_G00_65_001Stream = _rootStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_65_001 = s21_G00_65_001Stream.findFirst().orElse(null);

        IMessageFieldAlphanum s20_G00_05_001 = null;
        Stream<IMessageBlock> _rootStream1;

        IMessageBlock root1 = context;

        _rootStream1 = (root1 == null) ? Stream.empty() : Stream.of((root1));
        // The block climbs five parent links; the stream variables are named for S21.G00.40, .30,
        // .11, .06 and finally S20.G00.05. Each step drops a null parent, so a chain shorter than
        // five levels leaves s20_G00_05_001 null instead of throwing.
        Stream<IMessageBlock> _s21_G00_40Stream = _rootStream1.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // Index 0 of the fifth ancestor, kept only if it is alphanumeric.
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

        IMessageFieldDate s21_G00_65_002 = null;
        Stream<IMessageBlock> _rootStream2;

        IMessageBlock root2 = context;

        _rootStream2 = (root2 == null) ? Stream.empty() : Stream.of((root2));
        // The start date at index 1 of the same block; it is null when absent or when it is not a
        // date field.
        Stream<IMessageFieldDate> s21_G00_65_002Stream = _rootStream2.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_65_002 = s21_G00_65_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Worked cases: code missing, or code "700", gives true at once. Code "605" with ancestor
        // code "07" and a non-empty start date before the cutoff gives true. Code "605" with
        // ancestor code "01" gives false. Because && short-circuits, notEmptyDate runs only after
        // the ancestor code matches "07", and Operators.lt runs only once both earlier tests
        // return true. The cutoff is parsed from its string literal on every call.
        result = (BuiltinFunctions.isPresent(s21_G00_65_001) ? (Operators.in(s21_G00_65_001, Arrays.asList("605", "612", "628", "630", "631", "633", "642", "645", "647")) ? Operators.eq(s20_G00_05_001, "07") && ExternalFunctions.notEmptyDate(s21_G00_65_002 == null ? null : s21_G00_65_002) && Operators.lt(s21_G00_65_002, BuiltinFunctions.dateFromString("01012027")) : true) : true);

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                    null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez renseign\u00e9 un motif \u00ab 605 - Cong\u00e9 statutaire \u00bb, \u00ab 612 - Cong\u00e9 de candidat parlementaire ou \u00e9lu \u00e0 mandat local \u00bb, \u00ab 628 - Cong\u00e9 de solidarit\u00e9 internationale \u00bb, \u00ab 630 - Cong\u00e9 d'enseignement ou de recherche \u00bb, \u00ab 631 - Cong\u00e9 mutualiste de formation \u00bb, \u00ab 633 - Cong\u00e9 pour acquisition de la nationalit\u00e9 \u00bb, \u00ab 642 - Convention FNE d'aide au passage \u00e0 temps partiel \u00bb, \u00ab 645 - Pr\u00e9retraite progressive \u00bb ou \u00ab 647 - R\u00e9duction temps d'emploi \u00bb alors que la \u00ab Nature de la d\u00e9claration - S20.G00.05.001 \u00bb est diff\u00e9rente de \u00ab 07 - Signalement Fin du contrat de travail Unique \u00bb ou que la \u00ab Date de d\u00e9but de la suspension - S21.G00.65.002 \u00bb est post\u00e9rieure ou \u00e9gale au 1er janvier 2027. Ceci n'est pas permis.");
        } else {
            // getSubject is evaluated again here. Null was excluded just above, so the real field
            // reaches RuleFailure through the cast.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez renseign\u00e9 un motif \u00ab 605 - Cong\u00e9 statutaire \u00bb, \u00ab 612 - Cong\u00e9 de candidat parlementaire ou \u00e9lu \u00e0 mandat local \u00bb, \u00ab 628 - Cong\u00e9 de solidarit\u00e9 internationale \u00bb, \u00ab 630 - Cong\u00e9 d'enseignement ou de recherche \u00bb, \u00ab 631 - Cong\u00e9 mutualiste de formation \u00bb, \u00ab 633 - Cong\u00e9 pour acquisition de la nationalit\u00e9 \u00bb, \u00ab 642 - Convention FNE d'aide au passage \u00e0 temps partiel \u00bb, \u00ab 645 - Pr\u00e9retraite progressive \u00bb ou \u00ab 647 - R\u00e9duction temps d'emploi \u00bb alors que la \u00ab Nature de la d\u00e9claration - S20.G00.05.001 \u00bb est diff\u00e9rente de \u00ab 07 - Signalement Fin du contrat de travail Unique \u00bb ou que la \u00ab Date de d\u00e9but de la suspension - S21.G00.65.002 \u00bb est post\u00e9rieure ou \u00e9gale au 1er janvier 2027. Ceci n'est pas permis.");
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // The code string is built from the subject field identifier and the rule suffix; it is
        // separate from the numeric ID.
        return "S21.G00.65.001/CCH-12";
    }

    /**
     * Throws UnsupportedOperationException on every call, so the fields read by run cannot be
     * listed through this method.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Exposes the S20.G00.05 description set in the constructor, matching the highest block run
     * reads.
     */
    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
