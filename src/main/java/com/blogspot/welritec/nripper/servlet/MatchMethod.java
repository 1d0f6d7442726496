package com.blogspot.welritec.nripper.servlet;

import java.util.List;
import java.util.regex.Pattern;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

/**
 * match(text, regex) for templates: true when the regex is found in the text, false for a
 * missing text.
 */
public class MatchMethod implements TemplateMethodModelEx {

	public Object exec(List arguments) throws TemplateModelException {
		if (arguments.size() != 2) throw new TemplateModelException("match(text, regex) takes 2 arguments");
		Object text = arguments.get(0);
		Object regex = arguments.get(1);
		if (!(text instanceof TemplateScalarModel) || !(regex instanceof TemplateScalarModel)) return false;
		return Pattern.compile(((TemplateScalarModel)regex).getAsString())
				.matcher(((TemplateScalarModel)text).getAsString()).find();
	}
}
