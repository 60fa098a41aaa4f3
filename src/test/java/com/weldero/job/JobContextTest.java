/*
 * Exercises JobContext in the forms the job code uses. It serves as the root object of SpEL
 * expressions, both directly and through EvaluationDecider. It goes through Java serialization
 * with a ListContextWrapper in its data map. A JobDataContextWrapper is marshalled to XML with
 * JAXB and read back. Each test builds its own context and checks that what goes into the data map
 * comes back unchanged.
 */
package com.weldero.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.weldero.job.context.JobDataContextWrapper;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.activity.decision.EvaluationDecider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * The job context as the job framework keeps and reads it: evaluation expressions, file
 * persistence (Java serialization) and the XML form of the execution context.
 */
public class JobContextTest {

	@Test
	public void evaluationExpressionReadsContextVariables() {
		// EvaluationDecider rewrites {count} into contextValue('count') and evaluates with the
		// context as root object in a read-only evaluation context.
		JobContext context = new JobContext();
		context.getData().put("count", Integer.valueOf(3));
		// Read-only data binding forbids assignments and type references; withInstanceMethods lets
		// contextValue be called; withRootObject makes the unqualified call resolve against the
		// context.
		SimpleEvaluationContext evaluationContext = SimpleEvaluationContext.forReadOnlyDataBinding()
				.withInstanceMethods().withRootObject(context).build();
		// contextValue('count') returns 3 from the data map, and 3 > 2 is true.
		Boolean result = new SpelExpressionParser().parseExpression("contextValue('count') > 2")
				.getValue(evaluationContext, Boolean.class);
		assertTrue(result);
	}

	@Test
	public void evaluationExpressionComparesTwoAdjoiningContextVariables() throws Exception {
		// Both placeholders of "{count}=={limit}" are rewritten, not only the first.
		JobContext context = new JobContext();
		context.getData().put("count", Integer.valueOf(3));
		context.getData().put("limit", Integer.valueOf(3));
		EvaluationDecider decider = new EvaluationDecider();
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("evaluationType", "EXPRESSION");
		properties.put("evaluationValue", "{count}=={limit}");
		// The decider takes its evaluation type and expression from these bean properties;
		// EXPRESSION selects expression evaluation.
		decider.setBeanProperties(properties);
		// Count and limit are both 3, so the comparison holds and the decider's status is the
		// string "true"; the two null arguments show this path needs only the context.
		assertEquals("true", decider.executeDecider(null, context, null).getStatus());
	}

	@Test
	public void serializedContextKeepsItsLists() throws Exception {
		JobContext context = new JobContext();
		// The list is wrapped so that the assert can check the wrapper type and the order of its
		// elements after reading.
		context.getData().put("assetIds", new ListContextWrapper<String>(Arrays.asList("a1", "a2")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(context);
		out.close();
		// The object is read back from the bytes just written, as it would be from a job's file.
		JobContext read = (JobContext) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		List<?> ids = ((ListContextWrapper<?>) read.getData().get("assetIds")).getListData();
		assertEquals(Arrays.asList("a1", "a2"), ids);
	}

	@Test
	public void executionContextMapSurvivesItsXmlForm() throws Exception {
		JobDataContextWrapper wrapper = new JobDataContextWrapper(new HashMap<String, Object>());
		wrapper.getJobData().put("jobName", "import");
		wrapper.getJobData().put("assetIds", new ListContextWrapper<String>(Arrays.asList("a1")));
		// The context is built from the wrapper class alone, so the list entry must come back as
		// ListContextWrapper for the cast below to succeed.
		JAXBContext jaxb = JAXBContext.newInstance(JobDataContextWrapper.class);
		StringWriter xml = new StringWriter();
		jaxb.createMarshaller().marshal(wrapper, xml);
		JobDataContextWrapper read = (JobDataContextWrapper) jaxb.createUnmarshaller()
				.unmarshal(new StringReader(xml.toString()));
		assertEquals("import", read.getJobData().get("jobName"));
		Object ids = read.getJobData().get("assetIds");
		assertNotNull(ids);
		// A non-empty XML string shows the map was really marshalled and not skipped.
		assertFalse(xml.toString().isEmpty());
		assertEquals(Arrays.asList("a1"), ((ListContextWrapper<?>) ids).getListData());
	}
}
