/*
 * Loads one OWL ontology file with the OWL API and exports it as two CSV files written next to the
 * input: a class hierarchy with preferred labels, and a list of class-to-class associations taken
 * from existential restrictions. The two-argument constructor loads the ontology and caches its
 * classes and imports closure in fields. Both export methods read those fields, so they need that
 * constructor; the no-argument one loads nothing. Labels come from rdfs:label annotations looked
 * up across every ontology in the imports closure.
 */
package main.java;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.ClassExpressionType;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;

public class OWLAPI {

    private String ontoName;
    /**
     * Used as a plain prefix of the input file name and of both output file names, so the CSVs
     * land in the same directory as the ontology.
     */
    private String ontoPath;
    private OWLOntologyManager om = OWLManager.createOWLOntologyManager();
    private OWLDataFactory df = om.getOWLDataFactory();
    /**
     * rdfs:label is the only annotation property consulted for class and property display names.
     */
    private OWLAnnotationProperty label = df.getOWLAnnotationProperty(OWLRDFVocabulary.RDFS_LABEL.getIRI());

    private OWLOntology owlOntology;
    private Set<OWLClass> classesInSignature;
    /**
     * Annotations on an entity can sit in an imported ontology, so label lookups walk this whole
     * set rather than just owlOntology.
     */
    private Set<OWLOntology> owlOntologyImportsClosure;


    public OWLAPI() {
    }


    /**
     * Loading happens here, so a bad path or unparsable file fails at construction with an
     * unchecked exception.
     */
    public OWLAPI(String ontoName, String ontoPath) {
        setOntoName(ontoName);
        setOntoPath(ontoPath);
        readOWLFile();
    }


    private void setOntoName(String ontoName) {
        this.ontoName = ontoName;
    }


    private void setOntoPath(String ontoPath) {
        this.ontoPath = ontoPath;
    }


    private void readOWLFile() {
        try {
            // The path is plain concatenation, so ontoPath must end with a separator. A load
            // failure is rethrown unchecked, so the run stops with its trace.
            owlOntology = om.loadOntologyFromOntologyDocument(new File(ontoPath + ontoName));
            // The true flag takes classes from imported ontologies as well, so they also get rows
            // in both exports.
            classesInSignature = owlOntology.getClassesInSignature(true);
            owlOntologyImportsClosure = owlOntology.getImportsClosure();
        } catch (OWLOntologyCreationException e) {
            throw new RuntimeException("Could not load " + ontoPath + ontoName, e);
        }
    }


    /**
     * Builds a map from each class's bracketed IRI string to the set of its named superclasses,
     * collects one label per class, and writes "<name>.csv". For example, axioms A SubClassOf B
     * and A SubClassOf (p some C) give A the parent set {B}; the restriction adds nothing here.
     */
    public void getSuperClass() {
        Map<String, Set<String>> hierarchySet = new HashMap<>();
        Map<String, String> classLabels = new HashMap<>();
        // The true flag includes subclass axioms from the imports closure, matching the class set
        // cached at load time.
        Set<OWLSubClassOfAxiom> subClassOfAxioms = owlOntology.getAxioms(AxiomType.SUBCLASS_OF, true);
        OWLLiteral val;
        for (OWLSubClassOfAxiom sa : subClassOfAxioms) {
            OWLClassExpression subClass = sa.getSubClass();
            OWLClassExpression superClass = sa.getSuperClass();

            // Axioms whose subclass side is an anonymous expression are ignored entirely.
            if (subClass.getClassExpressionType().equals(ClassExpressionType.OWL_CLASS)) {
                // get preferred name
                for (OWLOntology o : owlOntologyImportsClosure) {
                    for (OWLAnnotation annotation : ((OWLClass) subClass).getAnnotations(o, label)) {
                        if (annotation.getValue() instanceof OWLLiteral) {
                            val = (OWLLiteral) annotation.getValue();
                            // The first label seen is kept, so with several labels (for instance
                            // in different languages) the winner depends on set iteration order.
                            if (!classLabels.keySet().contains(subClass.toString())) {
                                classLabels.put(subClass.toString(), val.getLiteral());
                            }
                        }
                    }
                }

                // Only named superclasses are recorded. A class whose only superclasses are
                // restrictions gets no entry here and is picked up by the owl:Thing loop below.
                if (superClass.getClassExpressionType().equals(ClassExpressionType.OWL_CLASS)) {
                    if (hierarchySet.keySet().contains(subClass.toString())) {
                        hierarchySet.get(subClass.toString()).add(superClass.toString());
                    } else {
                        Set<String> superset = new HashSet<>();
                        superset.add(superClass.toString());
                        hierarchySet.put(subClass.toString(), superset);
                    }
                }
            }
        }

        // classes without a named superclass become children of owl:Thing
        for (OWLClass aClass : classesInSignature) {
            // Unlike the first loop, each later label overwrites the earlier one here, so the last
            // label seen is kept.
            if (!hierarchySet.keySet().contains(aClass.toString())) {
                Set<String> superset = new HashSet<>();
                superset.add("<http://www.w3.org/2002/07/owl#Thing>");
                hierarchySet.put(aClass.toString(), superset);
                for (OWLOntology o : owlOntologyImportsClosure) {
                    for (OWLAnnotation annotation : aClass.getAnnotations(o, label)) {
                        if (annotation.getValue() instanceof OWLLiteral) {
                            val = (OWLLiteral) annotation.getValue();
                            classLabels.put(aClass.toString(), val.getLiteral());
                        }
                    }
                }
            }
        }

        // Counts every class with a row, whether it was found through axioms or through the
        // signature.
        System.out.println("Number of classes: " + hierarchySet.size());


        // print output to a file
        try {
            String writePath = ontoPath + ontoName + ".csv";
            FileWriter fileWriter = new FileWriter(writePath);
            // The whole CSV is built in memory and written to the file in one call.
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            printWriter.println("Class ID,Parents,Preferred Label");

            // HashMap iteration, so row order is not fixed between runs.
            for (String key : hierarchySet.keySet()) {
                Set<String> superclassset = hierarchySet.get(key);
                String superclasses = new String();
                String name;
                if (classLabels.get(key) != null) {
                    name = classLabels.get(key);
                } else {
                    // With no label, the bracketed IRI string itself becomes the label.
                    name = key;
                }

                for (String asuperclass : superclassset) {
                    superclasses = superclasses + asuperclass.substring(1, asuperclass.length() - 1) + "|";
                }
                // Every set holds at least one parent, so dropping the trailing "|" never hits an
                // empty string. The label is quoted, with its quotes doubled, so that commas inside
                // it stay in one field.
                printWriter.println(key.substring(1, key.length() - 1) + "," +
                        superclasses.substring(0, superclasses.length() - 1) + "," +
                        "\"" + name.replace("\"", "\"\"") + "\"");
            }

            printWriter.close();
            fileWriter.write(writer.toString());
            fileWriter.close();
            System.out.println("Writing class-csv is done!");
        }catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Maps object properties to labels, then turns each existential restriction found in a class's
     * SubClassOf axioms into a "source,target,relation" row, removes duplicate rows and writes
     * "<name>_ass.csv".
     */
    public void getAssociation() {
        Map<String, String> propDict = new HashMap<>();
        List<String> relationList = new ArrayList<>();

        Set<OWLObjectProperty> props = owlOntology.getObjectPropertiesInSignature();
        for (OWLObjectProperty prop: props) {
            for (OWLOntology o : owlOntologyImportsClosure) {
                for (OWLAnnotation annotation : prop.getAnnotations(o, label)) {
                    if (annotation.getValue() instanceof OWLLiteral) {
                        OWLLiteral val = (OWLLiteral) annotation.getValue();
                        String relation = val.getLiteral();
                        // The key is the property's bracketed toString, the same form rebuilt from
                        // the restriction below; a property with several labels keeps the last one
                        // seen.
                        propDict.put(prop.toString(), relation);
                    }
                }
            }
        }

        for (OWLClass aClass: classesInSignature) {
            Set<OWLClassAxiom> axs = owlOntology.getAxioms(aClass);
            for (OWLClassAxiom ax: axs) {
                if (ax.getAxiomType() == AxiomType.SUBCLASS_OF) {
                    // Nested expressions cover the whole axiom at any depth, so a restriction
                    // inside an intersection also yields a row with aClass as its source.
                    for (OWLClassExpression nce: ax.getNestedClassExpressions()) {
                        if (nce.getClassExpressionType() == ClassExpressionType.OBJECT_SOME_VALUES_FROM) {
                            // find the resource
                            String resource = aClass.toString();
                            // find the target and association type
                            String target = new String();
                            String ass = new String();
                            // This set includes nce itself and everything inside its filler. When
                            // the filler holds several named classes, as in p some (B and C),
                            // target ends up as whichever is visited last.
                            for (OWLClassExpression ex: nce.getNestedClassExpressions()) {
                                if (ex.getClassExpressionType() == ClassExpressionType.OWL_CLASS) {
                                    target = ex.toString();
                                }
                                // Only the restriction itself is used to read the property, since
                                // it is the expression being turned into a row.
                                if (ex.equals(nce)) {
                                    // find the association id
                                    String assId = ex.getObjectPropertiesInSignature().toString();
                                    String[] array = assId.split(",");
                                    if (array.length == 1){
                                        assId = assId.substring(1, assId.length()-1);
                                        if (assId.length() != 0) {
                                            if (propDict.get(assId) == null) {
                                                ass = assId.substring(1, assId.length()-1);
                                            } else {
                                                ass = propDict.get(assId);
                                            }
                                        } else {
                                            // An empty property set "[]" leaves an empty string,
                                            // and the row is dropped.
                                            ass = null;
                                        }
                                    } else{
                                        // Several properties, as in p some (q some C) where the
                                        // filler nests another restriction, also drop the row.
                                        ass = null;
                                    }

                                }
                            }
                            // Rows are kept only when exactly one property and a named target
                            // were found. A relation holding a comma or a quote is quoted.
                            if (ass != null && target.length() != 0){
                                if (ass.contains(",") || ass.contains("\"")) {
                                    ass = "\"" + ass.replace("\"", "\"\"") + "\"";
                                }
                                relationList.add(resource.substring(1, resource.length()-1) + "," +
                                        target.substring(1, target.length()-1) + "," +
                                        ass);
                            }

                        }
                    }
                }
            }
        }

        // Identical rows from different axioms or nested restrictions collapse to one; the HashSet
        // leaves the output order unfixed.
        List<String> listWithoutDuplicates = new ArrayList<>(new HashSet<>(relationList));
        System.out.println("Number of associations: " + listWithoutDuplicates.size());


        // print output to a file
        try {
            // The "_ass" suffix keeps this file apart from the hierarchy CSV built on the same
            // prefix.
            String writePath = ontoPath + ontoName + "_ass.csv";
            FileWriter fileWriter = new FileWriter(writePath);
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            printWriter.println("source,target,relation");

            for (String aRecord : listWithoutDuplicates) {
                printWriter.println(aRecord);
            }

            printWriter.close();
            fileWriter.write(writer.toString());
            fileWriter.close();
            System.out.println("Writing ass-csv is done!");
        }catch (IOException e) {
            e.printStackTrace();
        }

    }
}
