/*
 * JUnit tests that run owl2csv.main with an input file name and a temporary directory, then read
 * back the CSV files it writes there: the class hierarchy in the input name plus ".csv" and the
 * associations in the input name plus "_ass.csv". Before each test, example/zoo.ttl is copied into
 * that directory, and some tests write further Turtle files beside it. Rows are compared as sets
 * after their pipe-separated parents are sorted, so output order does not matter.
 */
package main.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class owl2csvTest {

    /**
     * Namespace prefix from which the expected class and property IRIs are built.
     */
    private static final String ZOO = "http://example.org/zoo#";
    /**
     * Expected parent of any class that has no named superclass.
     */
    private static final String THING = "http://www.w3.org/2002/07/owl#Thing";

    /**
     * Gives each test a fresh directory, so the copy in copyExample never meets an existing file,
     * which would make Files.copy throw.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dir;

    @Before
    public void copyExample() throws IOException {
        // The trailing separator lets the tests append file names directly, for both the files
        // they write and the CSVs they read.
        dir = folder.getRoot().getPath() + File.separator;
        // The imports test expects zoo's classes in its output, and they come from this copy
        // sitting next to pets.ttl.
        Files.copy(new File("example/zoo.ttl").toPath(), new File(dir + "zoo.ttl").toPath());
    }

    // Checks the header and gives the rows after it, each with its parents sorted, as the output's
    // order is not fixed.
    private List<String> rows(String file, String header) throws IOException {
        // Assumes the file exists and every data row has at least three comma-separated fields, or
        // the indexing below throws.
        List<String> lines = Files.readAllLines(new File(dir + file).toPath());
        // An empty file fails here with an IndexOutOfBoundsException rather than an assertion
        // message.
        assertEquals(header, lines.remove(0));
        for (int i = 0; i < lines.size(); i++) {
            // The limit of 3 keeps commas inside the quoted label in field 2, so "Plant, green"
            // stays whole.
            String[] field = lines.get(i).split(",", 3);
            // The pipe is escaped because split takes a regex; the TreeSet sorts the parents, so
            // "Pet|Animal" becomes "Animal|Pet", and a single target in an association row passes
            // through unchanged.
            lines.set(i, field[0] + "," + String.join("|", new TreeSet<>(Arrays.asList(field[1].split("\\|"))))
                    + "," + field[2]);
        }
        return lines;
    }

    @Test
    public void writesClassHierarchy() throws IOException {
        owl2csv.main(new String[] {"zoo.ttl", dir});
        List<String> rows = rows("zoo.ttl.csv", "Class ID,Parents,Preferred Label");
        // The size check is needed because turning the rows into a HashSet would hide duplicate
        // rows.
        assertEquals(6, rows.size());
        assertEquals(new HashSet<>(Arrays.asList(
                ZOO + "Animal," + THING + ",\"Animal\"",
                ZOO + "Pet," + THING + ",\"Pet\"",
                ZOO + "Dog," + ZOO + "Animal|" + ZOO + "Pet,\"Dog\"",
                // a label with a comma stays one quoted field
                ZOO + "Plant," + THING + ",\"Plant, green\"",
                // an unlabelled class shows its IRI in angle brackets
                ZOO + "Habitat," + THING + ",\"<" + ZOO + "Habitat>\"",
                // a class whose only superclasses are restrictions falls under owl:Thing
                ZOO + "Rabbit," + THING + ",\"<" + ZOO + "Rabbit>\"")), new HashSet<>(rows));
    }

    @Test
    public void writesAssociations() throws IOException {
        owl2csv.main(new String[] {"zoo.ttl", dir});
        List<String> rows = rows("zoo.ttl_ass.csv", "source,target,relation");
        assertEquals(3, rows.size());
        assertEquals(new HashSet<>(Arrays.asList(
                ZOO + "Dog," + ZOO + "Animal,eats",
                ZOO + "Rabbit," + ZOO + "Plant,eats",
                // an unlabelled property gives its IRI as the relation
                ZOO + "Rabbit," + ZOO + "Habitat," + ZOO + "livesIn")), new HashSet<>(rows));
    }

    @Test
    public void writesAssociationsOfAnonymousFillers() throws IOException {
        Files.write(new File(dir + "fillers.ttl").toPath(), Arrays.asList(
                "@prefix : <" + ZOO + "> .",
                "@prefix owl: <http://www.w3.org/2002/07/owl#> .",
                "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .",
                "<http://example.org/fillers> a owl:Ontology .",
                ":eats a owl:ObjectProperty .",
                // an intersection keeps the restriction's property
                ":Cat a owl:Class ; rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :eats ;"
                        + " owl:someValuesFrom [ a owl:Class ; owl:intersectionOf ( :Animal :Habitat ) ] ] .",
                // a filler with no named class gives no row
                ":Owl a owl:Class ; rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :eats ;"
                        + " owl:someValuesFrom [ a owl:Class ; owl:oneOf ( :bob ) ] ] ."));
        owl2csv.main(new String[] {"fillers.ttl", dir});
        List<String> rows = rows("fillers.ttl_ass.csv", "source,target,relation");
        assertEquals(1, rows.size());
        // either class of the intersection may be the target
        assertTrue(rows.get(0), rows.get(0).matches(ZOO + "Cat," + ZOO + "(Animal|Habitat)," + ZOO + "eats"));
    }

    @Test
    public void writesClassesOfImportedOntology() throws IOException {
        Files.write(new File(dir + "pets.ttl").toPath(), Arrays.asList(
                "@prefix owl: <http://www.w3.org/2002/07/owl#> .",
                "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .",
                "<http://example.org/pets> a owl:Ontology ; owl:imports <zoo.ttl> .",
                "<http://example.org/pets#Cat> a owl:Class ; rdfs:subClassOf <" + ZOO + "Pet> ."));
        owl2csv.main(new String[] {"pets.ttl", dir});
        Set<String> rows = new HashSet<>(rows("pets.ttl.csv", "Class ID,Parents,Preferred Label"));
        // Six classes from the imported zoo.ttl plus Cat.
        assertEquals(7, rows.size());
        // Cat has no label, so its IRI in angle brackets is its preferred label.
        assertTrue(rows.contains("http://example.org/pets#Cat," + ZOO + "Pet,\"<http://example.org/pets#Cat>\""));
        assertTrue(rows.contains(ZOO + "Dog," + ZOO + "Animal|" + ZOO + "Pet,\"Dog\""));
    }
}
