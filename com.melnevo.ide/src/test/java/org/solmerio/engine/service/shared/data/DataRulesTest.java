package org.solmerio.engine.service.shared.data;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.IntList;

/** Rules of the data classes FindingBlacklistInfo, ProjectMapping and MultiFileRangeCoverageInfo. */
class DataRulesTest {

	/** Old entries get their type from the rationale; an entry with a type is kept as it is. */
	@Test
	void blacklistTypeIsInferredFromRationale() {
		FindingBlacklistInfo typed = info("false positive", EFindingBlacklistType.TOLERATION);
		assertSame(typed, FindingBlacklistInfo.ensureBlacklistTypeSet(typed));
		assertEquals(EFindingBlacklistType.FALSE_POSITIVE, inferredType("This is a False Positive"));
		assertEquals(EFindingBlacklistType.TOLERATION, inferredType(null));
		assertEquals(EFindingBlacklistType.TOLERATION, inferredType("false alarm"));
	}

	/** The info travels to the server as JSON and reads back equal; the type takes part in equality. */
	@Test
	void blacklistInfoJsonRoundTrip() throws Exception {
		FindingBlacklistInfo info = info(null, EFindingBlacklistType.FALSE_POSITIVE);
		FindingBlacklistInfo read = new ObjectMapper().readValue(JsonUtils.serializeToJSON(info),
				FindingBlacklistInfo.class);
		assertEquals(info, read);
		assertEquals(info.hashCode(), read.hashCode());
		assertNotEquals(info, info.cloneWithNewType(EFindingBlacklistType.TOLERATION));
	}

	/** Properties missing from the JSON stay empty strings; the text form leaves out the file path. */
	@Test
	void projectMappingFromJson() throws Exception {
		ProjectMapping mapping = new ObjectMapper().readValue("{\"projectId\":\"p\",\"from\":\"a/\",\"to\":\"b/\"}",
				ProjectMapping.class);
		assertEquals("", mapping.fullFilePath);
		assertEquals("ProjectMapping [projectId=p, from=a/, to=b/]", mapping.toString());
	}

	/** Ranges added for a path append; another info replaces per path; a path moves to its Melnevo path. */
	@Test
	void coverageMergesAndMovesPaths() {
		MultiFileRangeCoverageInfo coverage = new MultiFileRangeCoverageInfo(5);
		coverage.addLineCoverage("a", ints(1, 2));
		coverage.addLineCoverage("a", ints(4, 6));
		coverage.addLineCoverage("b", ints(1, 1));
		MultiFileRangeCoverageInfo other = new MultiFileRangeCoverageInfo();
		other.addLineCoverage("b", ints(9, 9));
		other.addLineCoverage("report/c", ints(3, 3));
		coverage.addLineCoverage(other);
		coverage.changeFilePath("report/c", "c");
		coverage.changeFilePath("unknown", "a");
		assertEquals("Covered: a [1, 2, 4, 6], b [9, 9], c [3, 3]; timestamp: 5", coverage.toString());
	}

	private static FindingBlacklistInfo info(String rationale, EFindingBlacklistType type) {
		return new FindingBlacklistInfo("f1", 7, "user", rationale, type);
	}

	private static EFindingBlacklistType inferredType(String rationale) {
		return FindingBlacklistInfo.ensureBlacklistTypeSet(info(rationale, null)).getType();
	}

	private static IntList ints(int... values) {
		IntList list = new IntList();
		for (int value : values) {
			list.add(value);
		}
		return list;
	}
}
