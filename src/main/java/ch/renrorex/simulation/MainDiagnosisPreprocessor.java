/*
 * Loads, per grouper version, the main diagnoses valid for each sex and a map from tariff
 * positions to chapters or MDCs, then uses them to repair a patient case before grouping.
 * preprocessPc keeps a valid main diagnosis. Otherwise it replaces it with the chapter carrying
 * the highest summed amount among the case's tarpos, mapped to a cap code when the version is 1 or
 * later, and it also adds a summary STENTS tarpo. loadMdcMapping, or both setters, must run before
 * preprocessPc.
 */
package ch.renrorex.simulation;

import ch.renrorex.Diagnosis;
import ch.renrorex.PatientCase;
import ch.renrorex.Tarpo;
import ch.renrorex.grouper.batchgrouper.PatientcaseProcessingException;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainDiagnosisPreprocessor {
	
	/**
	 * Keys M and W hold the codes valid for that sex; U holds the codes valid for both.
	 */
	private Map<String, Set<String>> validPdxs;
	/**
	 * Tariff, then tariff position without dots, to the chapter or MDC it counts towards.
	 */
	private Map<String, Map<String, String>> mdcMapping;
	private boolean useCap;
	
	private Set<String> STENTS =  new HashSet<>(
			Arrays.asList("171260","171140","396230","396430"));		

	
	/**
	 * Turns an MDC-prefixed diagnosis into its chapter code when caps are used.
	 */
	private Map<String, String> MDC_TO_CAP = new HashMap<String, String>();
	
	public MainDiagnosisPreprocessor() {
		MDC_TO_CAP.put("MDC1", "cap01");
		MDC_TO_CAP.put("MDC2", "cap02");
		MDC_TO_CAP.put("MDC3", "cap03");
		MDC_TO_CAP.put("MDC4", "cap04");
		MDC_TO_CAP.put("MDC5", "cap05");
		MDC_TO_CAP.put("MDC6", "cap06");
		MDC_TO_CAP.put("MDC7", "cap07");
		MDC_TO_CAP.put("MDC8", "cap08");
		MDC_TO_CAP.put("MDC9", "cap09");
		MDC_TO_CAP.put("MDC10", "cap10");
		MDC_TO_CAP.put("MDC11", "cap11");
		MDC_TO_CAP.put("MDC12", "cap12");
		MDC_TO_CAP.put("MDC13", "cap13");
		MDC_TO_CAP.put("MDC14", "cap14");
		MDC_TO_CAP.put("MDC15", "cap15");
		MDC_TO_CAP.put("MDC16", "cap16");
		MDC_TO_CAP.put("MDC17", "cap17");
		MDC_TO_CAP.put("MDC18", "cap18");
		MDC_TO_CAP.put("MDC19", "cap19");
		MDC_TO_CAP.put("MDC20", "cap20");
		MDC_TO_CAP.put("MDC21", "cap21");
		MDC_TO_CAP.put("MDC21A", "cap21a");
		MDC_TO_CAP.put("MDC21B", "cap21b");
		MDC_TO_CAP.put("MDC22", "cap22");
		MDC_TO_CAP.put("MDC23", "cap23");
	}	
	
	
	public Map<String, Map<String, String>> getMdcMapping(){
		return mdcMapping;
	}
	
	public void loadMdcMapping(String version) throws IOException {		
		Map<String, Map<String, String>> files = new HashMap<String, Map<String, String>>();
		Map<String, String> v02 = new HashMap<String, String>();
		v02.put("valid_pdxs", "simulationsgrouper/valid_pdxs.csv");
		v02.put("tarpo_mdc", "simulationsgrouper/TARIF_MDC_ambDRG.csv");
		files.put("0.2", v02);
		
		Map<String, String> v03 = new HashMap<String, String>();
		v03.put("valid_pdxs", "simulationsgrouper/valid_pdxs_03_2021.csv");
		v03.put("tarpo_mdc", "simulationsgrouper/TARIF_MDC_ambDRG_03.csv");
		files.put("0.3", v03);
		
		Map<String, String> v10tm = new HashMap<String, String>();
		v10tm.put("valid_pdxs", "simulationsgrouper/valid_pdxs_10_2022.csv");
		v10tm.put("tarpo_mdc", "simulationsgrouper/TARIF_MDC_ambDRG_03.csv");
		files.put("1.0tm", v10tm);
		
		Map<String, String> v11tm = new HashMap<String, String>();
		v11tm.put("valid_pdxs", "simulationsgrouper/valid_pdxs_10_2022.csv");
		v11tm.put("tarpo_mdc", "simulationsgrouper/TARIF_Cap_ambP_11.csv");
		files.put("1.1tm", v11tm);
		files.put("1.1a_tm", v11tm);
		files.put("1.1b_tm", v11tm);
		files.put("1.1c_tm", v11tm);
		
		Map<String, String> v12tm = new HashMap<String, String>();
		v12tm.put("valid_pdxs", "simulationsgrouper/valid_pdxs_10_2022.csv");
		v12tm.put("tarpo_mdc", "simulationsgrouper/TARIF_Cap_ambP_12.csv");
		files.put("1.2_tm", v12tm);
		
		// The version is lower-cased and stripped of every v, so V1.2_tm selects 1.2_tm; an
		// unknown version only prints a warning and leaves earlier loaded data and useCap in
		// place.
		Map<String, String> versionObject = files.get(version.toLowerCase().replace("v", ""));
		if (versionObject == null) {
			System.err.println("Warning: No preprocessor found.");
			return;
		}
		
		// The first character of the normalised version decides: 1.1tm gives 1 and turns caps on,
		// while 0.3 gives 0 and leaves them off.
		this.useCap = Integer.parseInt(version.toLowerCase().replace("v","").substring(0,1)) >= 1;
		
		this.validPdxs = new HashMap<String, Set<String>>();
		validPdxs.put("M", new HashSet<String>());
		validPdxs.put("W", new HashSet<String>());
		// Read CSV with valid PDXs
		BufferedReader reader = new BufferedReader(new FileReader(versionObject.get("valid_pdxs")));
		String line = reader.readLine();
		
		while (line != null) {
			// Dots are removed from the whole line and a header line reading code is skipped; a
			// line sex;code adds the code for M when sex is 1 and for W otherwise, and a line
			// without a separator is valid for both.
			String icd = line.trim().replace(".", "");
			if (icd.toLowerCase().equals("code")) {
				line = reader.readLine();
				continue;
			}
			String[] vars = icd.split(";");
			if (vars.length > 1) {
				String sex = vars[0].equals("1") ? "M": "W";
				validPdxs.get(sex).add(vars[1]);
			} else {
				validPdxs.get("M").add(vars[0]);
				validPdxs.get("W").add(vars[0]);
			}
			// Read next line
			line = reader.readLine();
		}
		reader.close();
		Set<String> intersection = new HashSet<String>(validPdxs.get("M"));
		intersection.retainAll(validPdxs.get("W"));
		validPdxs.put("U", intersection);
		
		this.mdcMapping = new HashMap<String, Map<String, String>>();
		
		List<String> lines = Files.readLines(new File(versionObject.get("tarpo_mdc")), Charset.defaultCharset());
		
		Map<String, Integer> header = new HashMap<String, Integer>();
		int i = 0;
		// Column positions come from the comma-separated header; TARIF and TARIFZIFFER must exist,
		// capitulum wins over MDC, and rows with neither are ignored.
		for (String columnHeader: lines.get(0).split(",")) {
			header.put(columnHeader, i);
			i++;
		}
		lines.remove(0);
		for (String rowLine: lines) {
			String[] row = rowLine.split(",");
			String cap = header.containsKey("capitulum") && row.length > header.get("capitulum").intValue()  ? row[header.get("capitulum")].trim() : "";
			String mdc = header.containsKey("MDC") && row.length > header.get("MDC").intValue() ? row[header.get("MDC")].trim() : "";
			cap = "".equals(cap) ? mdc : cap;
			if (!"".equals(cap)) {
				if (mdcMapping.get(row[header.get("TARIF")]) == null) mdcMapping.put(row[header.get("TARIF")], new HashMap<String, String>());
				mdcMapping.get(row[header.get("TARIF")]).put(row[header.get("TARIFZIFFER")].replace(".", ""), cap);
			}
		}			
	}	
	
	public void preprocessPc(PatientCase pc) throws PatientcaseProcessingException {
		Map<String, Double> mdcs = new HashMap<String, Double>();
		int sumStents = 0;
		boolean triggerPresent = false;
		// Stent quantities are summed across the case, and the amounts of every tarpo whose tariff
		// and code appear in the mapping are added up per chapter.
		for (Tarpo tarpo : pc.getTarpos()) {
			if (STENTS.contains(tarpo.code)) {
				sumStents += tarpo.get("number").numValue.intValue();
			}
			
			Map<String, String> mdcMap = mdcMapping.get(tarpo.get("tariff").strValue);
			if (mdcMap == null) {
				continue;
			}
			String mdcName = mdcMap.get(tarpo.code);
			if (mdcName == null) {
				continue;
			}
			triggerPresent = true;
			Double mdcValue = mdcs.get(mdcName);
			if(mdcValue == null) {
				mdcValue = 0.0;
				mdcs.put(mdcName, mdcValue);
			}
			mdcs.put(mdcName, mdcValue + tarpo.get("amount").numValue.doubleValue());			
		}
		
		// The summary tarpo is added after the loop, so it takes no part in the amount sums.
		if (sumStents > 0) {
			pc.addTarpo(new Tarpo("STENTS", "000", sumStents, null, 0.0));
		}
	
		// A sex other than M or W falls back to the codes valid for both.
		Set<String> validPdxsPc = validPdxs.get(pc.getSex());
		if (validPdxsPc == null) {
			validPdxsPc = validPdxs.get("U");
		}
		if (validPdxsPc.contains(pc.getMainDiagnosis().code) || pc.getMainDiagnosis().code.startsWith("MDC")) {
			// Main diagnosis is fine
			return;
		}
		
		pc.setMainDiagnosis(new Diagnosis(""));
		List<String> sortedMdcs = new ArrayList<String>(mdcs.keySet());		
		// Chapters are ordered by descending amount, truncated to whole numbers for the
		// comparison.
		sortedMdcs.sort(Comparator.comparingInt(mdc -> -mdcs.get(mdc).intValue()));
		String mdc1 = sortedMdcs.size() > 0 ? sortedMdcs.get(0) : ""; 
		String mdc2 = sortedMdcs.size() > 1 ? sortedMdcs.get(1) : ""; 
		Double firstAmount = mdcs.containsKey(mdc1) ? mdcs.get(mdc1) : 0;
		// Mapped tarpos whose amounts sum to zero or less leave no usable chapter, which fails the
		// case; with no mapped tarpos at all the diagnosis just stays empty.
		if (firstAmount <= 0 && triggerPresent) {
			String msg = "Main diagnosis not present and not calculable (no trigger position with amount > 0 present!).";
			System.err.println(msg);
			throw new PatientcaseProcessingException(msg);
		}
		if ("".equals(mdc1)) {
			pc.setMainDiagnosis(new Diagnosis(""));
		} else if ("23".equals(mdc1) && "".equals(pc.getMainDiagnosis().code)) {			
			pc.setMainDiagnosis(new Diagnosis("MDC" + (!"".equals(mdc2) ? mdc2 : "23")));		
		} else if ("".equals(pc.getMainDiagnosis().code)) {
			pc.setMainDiagnosis(new Diagnosis("MDC" + mdc1));
		}
		// MDC5, for example, becomes cap05; names missing from the table are kept.
		if (useCap) {
			String pdx = pc.getMainDiagnosis().code;
			if (MDC_TO_CAP.containsKey(pdx)) {
				pc.setMainDiagnosis(new Diagnosis(MDC_TO_CAP.get(pdx)));
			}
		}
	}

	public void setMdcMapping(Map<String, Map<String, String>> mdcMapping) {
		this.mdcMapping = mdcMapping;
	}

	public void setValidPDXs(Map<String, Set<String>> validPdxs) {
		this.validPdxs = validPdxs;
	}

}
